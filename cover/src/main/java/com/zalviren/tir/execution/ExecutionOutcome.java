package com.zalviren.tir.execution;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.replay.ReplayResult;
import com.zalviren.tir.replay.TestReplayer;

import javax.annotation.Nullable;

/**
 * A replay as the scenarios see it: whether computing the inputs, arranging the object acted on,
 * or the replay itself failed.
 */
public class ExecutionOutcome extends ReplayResult {

  /** What a step that computes an argument of the act threw; null if none did. */
  @Nullable public final Throwable inputsException;
  /** What a step that makes the object acted on threw; null if none did. */
  @Nullable public final Throwable arrangeException;
  /** Why the test could not be replayed; null if it could. */
  @Nullable public final Throwable executionError;

  protected ExecutionOutcome(final TestReplayer run, final MockMethodInvocations mockInvocations,
      final boolean arranges) {
    super(run, mockInvocations);
    final boolean beforeAct = run.getException() != null && run.getActException() == null;
    this.arrangeException = beforeAct && arranges ? run.getException() : null;
    this.inputsException = beforeAct && !arranges ? run.getException() : null;
    this.executionError = run.getFatalError();
  }
}
