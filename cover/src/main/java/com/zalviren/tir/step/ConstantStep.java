package com.zalviren.tir.step;

import com.zalviren.tir.expr.nodes.Expression;

/** A step whose value is a constant, written as a literal. */
public interface ConstantStep extends Expression {
}
