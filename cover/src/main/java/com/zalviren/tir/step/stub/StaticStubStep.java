package com.zalviren.tir.step.stub;

import com.zalviren.tir.step.stub.StubSetupStep;

/** A step that stubs a static method. */
public interface StaticStubStep extends StubSetupStep {
}
