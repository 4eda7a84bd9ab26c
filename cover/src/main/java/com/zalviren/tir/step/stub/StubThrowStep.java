package com.zalviren.tir.step.stub;

import com.zalviren.tir.step.stub.StubSetupStep;

/** A stub that throws. */
public interface StubThrowStep extends StubSetupStep {
}
