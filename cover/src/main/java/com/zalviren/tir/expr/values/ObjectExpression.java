package com.zalviren.tir.expr.values;

import com.zalviren.tir.expr.nodes.Expression;

/** An expression whose value is an object: a call. */
public interface ObjectExpression extends Expression {
}
