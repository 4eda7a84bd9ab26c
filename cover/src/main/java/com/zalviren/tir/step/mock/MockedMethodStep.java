package com.zalviren.tir.step.mock;

import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.step.base.StubbingStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.Arrays;
import java.util.List;

/** Stubs an instance method of the mocks a class constructs. */
public class MockedMethodStep extends StubbingStep
    implements com.zalviren.tir.code.statements.StubStatement {

  private Step construction;

  public MockedMethodStep(final ExecutableTerm stubbedMethod, final Step construction, final List<? extends ArgumentMatcher> matchers, final List<? extends MockAction> actions) {
    super(stubbedMethod, matchers, actions);
    this.construction = construction;
  }

  @Override
  public List<Step> getOperands() {
    return withActionValues(construction);
  }

  public Step construction() {
    return construction;
  }

  /** The mocks of the construction, whose method is stubbed. */
  @Override
  public Step target() {
    return construction;
  }

  @Override
  public ExecutableTerm method() {
    return stubbedMethod();
  }

  @Override
  public void replaceOperand(final Step from, final Step to) {
    super.replaceOperand(from, to);
    if (construction == from) {
      construction = to;
    }
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitMockedMethod(this);
  }
}
