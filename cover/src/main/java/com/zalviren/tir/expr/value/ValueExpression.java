package com.zalviren.tir.expr.value;

import com.zalviren.tir.expr.nodes.Expression;

/** An expression with a value that later steps can use. Every step is one. */
public interface ValueExpression extends Expression {
}
