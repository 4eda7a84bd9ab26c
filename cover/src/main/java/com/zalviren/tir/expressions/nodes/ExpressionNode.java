package com.zalviren.tir.expressions.nodes;

import com.zalviren.tir.expr.nodes.Expression;

/** A node of an expression tree. Every step is one. */
public interface ExpressionNode extends Expression {
}
