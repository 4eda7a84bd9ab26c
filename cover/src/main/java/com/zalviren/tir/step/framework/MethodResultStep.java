package com.zalviren.tir.step.framework;

import com.zalviren.tir.step.FrameworkStep;

/** The result of a test method a test framework checks. */
public interface MethodResultStep extends FrameworkStep {
}
