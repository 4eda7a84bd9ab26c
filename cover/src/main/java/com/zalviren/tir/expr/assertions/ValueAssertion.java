package com.zalviren.tir.expr.assertions;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;

/** An assertion on the value of a step, such as that it equals an expected value. */
public interface ValueAssertion extends Expression {

  /** The step whose value is checked. */
  Step getActual();
}
