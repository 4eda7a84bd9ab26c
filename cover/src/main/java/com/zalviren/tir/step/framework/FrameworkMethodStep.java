package com.zalviren.tir.step.framework;

import com.zalviren.tir.step.FrameworkStep;

/** A method of the test class a test framework calls. */
public interface FrameworkMethodStep extends FrameworkStep {
}
