package com.zalviren.tir.steps.expr.answer;

import com.zalviren.tir.code.mocks.parts.ReturnAction;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;

/** The stubbed method returns the value of an expression: the same as a {@link ReturnAction}. */
public class ReturnAnswer extends ReturnAction {

  public ReturnAnswer(final Expression value) {
    super((Step) value);
  }
}
