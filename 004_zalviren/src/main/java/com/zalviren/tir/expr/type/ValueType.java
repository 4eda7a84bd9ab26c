package com.zalviren.tir.expr.type;

import com.zalviren.tir.expr.nodes.Expression;

/** A value of the test as its rank is counted. */
public interface ValueType extends Expression {
}
