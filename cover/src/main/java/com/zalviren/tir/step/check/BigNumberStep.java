package com.zalviren.tir.step.check;

import com.zalviren.tir.expr.nodes.Expression;

/** A step whose value is a big number, such as a {@code BigDecimal} made of a string. */
public interface BigNumberStep extends Expression {
}
