package com.zalviren.tir.steps.mock;

import com.zalviren.tir.steps.core.MethodStep;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.step.mock.StubStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.MethodRef;

import java.util.List;

/** Stubbing of a mock method, as loaded from a test file. */
public class MockInstanceMethod extends StubStep implements MethodStep {

  public MockInstanceMethod(final MethodRef method, final Step mock, final List<? extends ArgumentMatcher> matchers, final List<? extends MockAction> actions) {
    super((ExecutableTerm) method, mock, matchers, actions);
  }

  public ExecutableTerm getMethod() {
    return stubbedMethod();
  }

  public ExecutableTerm getMethodRef() {
    return stubbedMethod();
  }

  public Step getMock() {
    return target();
  }

  public Step getTarget() {
    return target();
  }

  @Override
  public StepType kind() {
    return StepType.mockInstanceMethod;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
