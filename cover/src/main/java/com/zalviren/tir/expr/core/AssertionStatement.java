package com.zalviren.tir.expr.core;

import com.zalviren.tir.expr.nodes.Expression;

/** A step that asserts on the outcome of a test. */
public interface AssertionStatement extends Expression {
}
