package com.zalviren.tir.expr;

import com.zalviren.tir.expr.nodes.Expression;

/** A string written as a literal. */
public interface StringLiteral extends Expression {
}
