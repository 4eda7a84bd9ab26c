package com.zalviren.tir.step;

import com.zalviren.tir.expr.nodes.Expression;

/** A step that only prepares the environment of a test, such as mocking a class. */
public interface SetupStep extends Expression {
}
