package com.zalviren.tir.step.mock;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.code.statements.StubStatement;
import com.zalviren.tir.step.base.StubbingStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.Arrays;
import java.util.List;

/** Stubs a method of a mock: {@code when(mock.method(matchers)).then(actions)}. */
public class StubStep extends StubbingStep implements StubStatement {

  private Step target;

  public StubStep(final ExecutableTerm stubbedMethod, final Step target, final List<? extends ArgumentMatcher> matchers, final List<? extends MockAction> actions) {
    super(stubbedMethod, matchers, actions);
    this.target = target;
  }

  @Override
  public List<Step> getOperands() {
    return withActionValues(target);
  }

  public Step target() {
    return target;
  }

  public ExecutableTerm method() {
    return stubbedMethod();
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (target == from) {
      target = to;
    }
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitStub(this);
  }
}
