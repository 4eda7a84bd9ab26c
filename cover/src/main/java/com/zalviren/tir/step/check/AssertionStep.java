package com.zalviren.tir.step.check;

import com.zalviren.tir.expr.core.AssertionStatement;

/** Same as {@link com.zalviren.tir.expr.core.AssertionStatement}. */
public interface AssertionStep extends AssertionStatement {
}
