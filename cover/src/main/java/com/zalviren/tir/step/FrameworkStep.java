package com.zalviren.tir.step;

import com.zalviren.tir.expr.nodes.Expression;

/** A step that a test framework performs for the test, such as injecting a bean. */
public interface FrameworkStep extends Expression {
}
