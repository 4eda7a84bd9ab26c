package com.zalviren.tir.ast.statements;

import com.zalviren.tir.expr.nodes.Expression;

/** A call of a method or constructor. Every call step is one. */
public interface Call extends Expression {
}
