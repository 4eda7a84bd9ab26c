package com.zalviren.tir.step.framework;

import com.zalviren.tir.step.FrameworkStep;

/** A call a test framework makes. */
public interface FrameworkCallStep extends FrameworkStep {
}
