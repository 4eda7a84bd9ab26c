package com.zalviren.tir.replay;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import javax.annotation.Nullable;

/**
 * What replaying a test gave: the value of each step that ran, the exception a step threw, and
 * whether the replay itself failed. The results the engine's parts ask for are views of it.
 */
public class ReplayResult {

  /** The exception the code under test threw, which ended the run; null if none did. */
  @Nullable public final Throwable exception;
  /** Why the test could not be replayed at all; null if it could. */
  @Nullable public final Throwable fatalError;
  /** The value of each step that ran. */
  public final Map<Expression, Object> valuesByVariable;
  /** The invocations of the mocks of the run. */
  public final MockMethodInvocations mockInvocations;
  /** Whether the run called a stubbed method of a mock. */
  public final boolean stubbed;

  private final TestReplayer run;

  protected ReplayResult(final TestReplayer run, final MockMethodInvocations mockInvocations) {
    this.run = run;
    this.exception = run.getException();
    this.fatalError = run.getFatalError();
    this.valuesByVariable = Collections.unmodifiableMap(new IdentityHashMap<>(run.values()));
    this.mockInvocations = mockInvocations;
    this.stubbed = mockInvocations.getMockedObjects().stream()
        .anyMatch(mock -> !mockInvocations.getStubbedMethodCountsFor(mock).isEmpty());
  }

  protected ReplayResult(final ReplayResult other) {
    this(other.run, other.mockInvocations);
  }

  /** The value the method under test returned; null if it was not called or threw. */
  @Nullable
  public Object getReturnValue() {
    return run.getActResult();
  }

  /** Whether every step that was to run ran. */
  public boolean isComplete() {
    return run.isComplete();
  }

  /** The replay the views are made of. */
  protected final TestReplayer run() {
    return run;
  }

  /** The values the method under test was called with; null if it was not called. */
  @Nullable
  public List<Object> getArguments() {
    final Step act = run.getActStep();
    return act instanceof InvocationStep
        ? ((InvocationStep) act).<Step>getArguments().stream()
            .map(run.values()::get).collect(java.util.stream.Collectors.toList())
        : null;
  }
}
