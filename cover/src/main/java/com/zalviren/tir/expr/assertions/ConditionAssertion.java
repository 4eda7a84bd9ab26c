package com.zalviren.tir.expr.assertions;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;

/** An assertion that a condition holds, such as that a value is an instance of a type. */
public interface ConditionAssertion extends Expression {

  /** The step the condition is about. */
  Step getCondition();
}
