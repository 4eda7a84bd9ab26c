package com.zalviren.tir.expr.refs;

/** A reference to a value of a test, such as a step's {@code Expression.Reference}. */
public interface ValueRef {
}
