package com.zalviren.tir.expression;

import com.zalviren.tir.expr.value.ValueExpression;

/** A lambda of a test: a value of a functional interface whose body is steps. */
public interface LambdaExpression extends ValueExpression {
}
