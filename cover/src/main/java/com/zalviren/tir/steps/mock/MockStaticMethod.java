package com.zalviren.tir.steps.mock;

import com.zalviren.tir.step.stub.StaticStubStep;
import com.zalviren.tir.steps.core.MethodStep;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.code.mocks.parts.ArgumentMatcher;
import com.zalviren.tir.code.mocks.parts.MockAction;
import com.zalviren.tir.step.base.StubbingStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.MethodRef;

import java.util.List;

/** Stubbing of a static method, as loaded from a test file. */
public class MockStaticMethod extends StubbingStep implements MethodStep, StaticStubStep {

  public MockStaticMethod(final MethodRef method, final List<? extends ArgumentMatcher> matchers, final List<? extends MockAction> actions) {
    super((ExecutableTerm) method, matchers, actions);
  }

  public ExecutableTerm getMethod() {
    return stubbedMethod();
  }

  public ExecutableTerm getMethodRef() {
    return stubbedMethod();
  }

  @Override
  public StepType kind() {
    return StepType.mockStaticMethod;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visit(this);
  }
}
