package com.zalviren.tir.expr;

import com.zalviren.tir.step.assertion.InstanceOfAssertionStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.core.TypeModel;

/** Verifies that a value is of the type: the value the matcher matches against the recorded history. */
public class VerifyExpression extends InstanceOfAssertionStep {

  public VerifyExpression(final TypeModel history, final TypeMatcher matcher) {
    super((TypeInfo) history, matcher, null, false);
  }
}
