package com.zalviren.tir.ast.call;

import com.zalviren.tir.expr.nodes.Expression;

/** A call on the result actions of a request, such as {@code andExpect}. Every call step is one. */
public interface ResultActionExpression extends Expression {
}
