package com.zalviren.tir.steps.base.mocking;

import com.zalviren.tir.code.mocks.parts.ArgumentMatcherVisitor;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.model.core.TypeModel;

/** Accepts the value of a step of the test, by identity. */
public class ReferenceMatcherSpec extends MatcherSpec {

  /** The step whose value is accepted. */
  public final Step target;

  public ReferenceMatcherSpec(final Step target) {
    this.target = target;
  }

  /** The source writer has no matcher for values of steps, which only the executor matches. */
  @Override
  public <R> R accept(final ArgumentMatcherVisitor<R> visitor) {
    throw new UnsupportedOperationException("No source for a matcher of step " + target.getReference());
  }

  @Override
  public TypeModel type() {
    return target.type();
  }

  @Override
  public String toString() {
    return "same(" + target.getReference() + ")";
  }
}
