package com.zalviren.tir.expr;

import com.zalviren.tir.expr.value.ValueExpression;

/** A call of a method or constructor. Every call step is one. */
public interface CallExpression extends ValueExpression {
}
