package com.zalviren.tir.replay;

import com.zalviren.fuzztest.shared.proxy.mockito.MockMethodInvocations;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;

import java.util.Map;
import javax.annotation.Nullable;

/** A replay as the strategies that derive assertions from it see it: the act and each step. */
public class EvaluationResult extends ReplayResult {

  /** What the method under test threw; null if it returned or was not called. */
  @Nullable public final Throwable actException;
  /** What the method under test returned; null if it threw or was not called. */
  @Nullable public final Object actResult;
  /** What the step that ended the run threw; null if none did. */
  @Nullable public final Throwable stepException;
  /** The step that ended the run; null if none did. */
  @Nullable public final Step failingStep;
  /** The value of each step that ran. */
  public final Map<Expression, Object> stepResults;

  EvaluationResult(final TestReplayer run, final MockMethodInvocations mockInvocations) {
    super(run, mockInvocations);
    this.actException = run.getActException();
    this.actResult = run.getActResult();
    this.stepException = run.getException();
    this.failingStep = run.getException() != null ? run.getFailingStep() : null;
    this.stepResults = valuesByVariable;
  }
}
