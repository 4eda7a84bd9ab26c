package com.zalviren.tir.step.framework;

import com.zalviren.tir.step.FrameworkStep;

/** A parameter of a test method a test framework fills. */
public interface MethodParameterStep extends FrameworkStep {
}
