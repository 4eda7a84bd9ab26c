package com.zalviren.tir.step.stub;

import com.zalviren.tir.step.stub.StubSetupStep;

/** A stub that returns a value. */
public interface StubReturnStep extends StubSetupStep {
}
