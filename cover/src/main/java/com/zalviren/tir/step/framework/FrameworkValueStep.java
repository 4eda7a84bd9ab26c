package com.zalviren.tir.step.framework;

import com.zalviren.tir.step.FrameworkStep;

/** A value a test framework provides. */
public interface FrameworkValueStep extends FrameworkStep {
}
