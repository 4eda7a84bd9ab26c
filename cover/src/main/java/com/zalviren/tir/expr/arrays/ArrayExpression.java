package com.zalviren.tir.expr.arrays;

import com.zalviren.tir.expr.value.ValueExpression;

/** An array made of element steps. Every array literal is one. */
public interface ArrayExpression extends ValueExpression {
}
