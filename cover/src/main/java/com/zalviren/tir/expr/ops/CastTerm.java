package com.zalviren.tir.expr.ops;

import com.zalviren.tir.expr.value.ValueExpression;

/** A cast of the value of a step. Every cast step is one. */
public interface CastTerm extends ValueExpression {
}
