package com.zalviren.tir.step.stub;

import com.zalviren.tir.step.stub.StubSetupStep;

/** A stub that replays recorded values. */
public interface ReplayStubStep extends StubSetupStep {
}
