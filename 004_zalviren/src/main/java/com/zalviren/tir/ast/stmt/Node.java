package com.zalviren.tir.ast.stmt;

import com.zalviren.tir.expr.nodes.Expression;

/** A node of a generated test body. Every step is one. */
public interface Node extends Expression {
}
