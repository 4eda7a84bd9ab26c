package com.zalviren.tir.step.mock;

import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.code.statements.VerifyMockStatement;
import com.zalviren.tir.model.step.AssertStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Verifies how often a method of a mock was called: {@code verify(mock).method(matchers)}. */
public class VerifyMockStep extends Step implements VerifyMockStatement, AssertStep {

  private Step target;
  private final ExecutableTerm method;
  private final int expectedInvocations;
  private final List<ArgumentMatcher> matchers;

  public VerifyMockStep(final ExecutableTerm method, final Step target,
      final int expectedInvocations, final List<? extends ArgumentMatcher> matchers) {
    super(ClassTypeTerm.of(void.class).build());
    this.method = method;
    this.target = target;
    this.expectedInvocations = expectedInvocations;
    this.matchers = Collections.unmodifiableList(new ArrayList<>(matchers));
  }

  @Override
  public List<Step> getOperands() {
    return Collections.singletonList(target);
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    if (target == from) {
      target = to;
    }
  }

  @Override
  public Step target() {
    return target;
  }

  @Override
  public ExecutableTerm method() {
    return method;
  }

  @Override
  public int expectedInvocations() {
    return expectedInvocations;
  }

  @Override
  public List<ArgumentMatcher> argumentMatchers() {
    return matchers;
  }
}
