package com.zalviren.tir.analysis;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.execution.ExecutionOutcome;
import com.zalviren.tir.replay.TestReplayer;

/** What replaying a test told about it, as the generation context resolves a test. */
public class TestCaseAnalysis extends ExecutionOutcome {

  protected TestCaseAnalysis(final TestReplayer run, final MockMethodInvocations mockInvocations,
      final boolean arranges) {
    super(run, mockInvocations, arranges);
  }
}
