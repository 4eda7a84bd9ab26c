package com.zalviren.tir.statements.values;

import com.zalviren.tir.expr.value.ValueExpression;

/** A value of the test that later steps refer to. Every step is one. */
public interface Variable extends ValueExpression {
}
