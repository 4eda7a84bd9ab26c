package com.zalviren.tir.replay;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.analysis.TestCaseAnalysis;

import javax.annotation.Nullable;

/**
 * A replay as the engine decides whether a test is supported: the model errors, and the failures
 * during and after the act.
 */
public class TirExecutionResult extends TestCaseAnalysis {

  /** Why the test could not be replayed, such as a step of a kind that cannot run. */
  @Nullable public final Throwable tirError;
  /** An assertion of the test that failed; null if every one held. */
  @Nullable public final Throwable postExecutionError;
  /** The failure that made the test invalid, to report; null if it is valid. */
  @Nullable public final FailureOutput failureOutput;

  TirExecutionResult(final TestReplayer run, final MockMethodInvocations mockInvocations,
      final boolean arranges) {
    super(run, mockInvocations, arranges);
    this.tirError = run.getFatalError();
    this.postExecutionError = run.getAssertionFailure();
    final Throwable failure = tirError != null ? tirError
        : exception != null ? exception : postExecutionError;
    this.failureOutput = failure == null ? null : new FailureOutput(failure);
  }

  /** Whether the test ran to its end and every assertion held. */
  public boolean isValid() {
    return tirError == null && exception == null && postExecutionError == null && isComplete();
  }

  /** A failure as it is reported. */
  public static final class FailureOutput {

    private final Throwable failure;

    FailureOutput(final Throwable failure) {
      this.failure = failure;
    }

    public Throwable getFailure() {
      return failure;
    }

    /** The class of the failure and where it was raised, without its message. */
    public String toStringWithoutMessageText() {
      final StackTraceElement[] trace = failure.getStackTrace();
      return failure.getClass().getName() + (trace.length == 0 ? "" : " at " + trace[0]);
    }
  }
}
