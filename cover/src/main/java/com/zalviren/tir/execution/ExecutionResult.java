package com.zalviren.tir.execution;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.replay.ReplayResult;
import com.zalviren.tir.replay.TestReplayer;

import javax.annotation.Nullable;

/** A replay of the arrange and act of a test, as the request assertions are built from it. */
public class ExecutionResult extends ReplayResult {

  /** Whether the method under test was called. */
  public final boolean methodCalled;
  /** What the method under test returned, such as the response of a request. */
  @Nullable public final Object response;

  public ExecutionResult(final TestReplayer run, final MockMethodInvocations mockInvocations) {
    super(run, mockInvocations);
    this.methodCalled = run.isMethodCalled();
    this.response = getReturnValue();
  }

  /** Same as {@link #isComplete()}. */
  public boolean isCompleted() {
    return isComplete();
  }

  /** Whether a step threw, which ended the run. */
  public boolean threwException() {
    return exception != null;
  }

  /** Whether the method under test was called and returned. */
  public boolean hasReturned() {
    return methodCalled && exception == null && fatalError == null;
  }
}
