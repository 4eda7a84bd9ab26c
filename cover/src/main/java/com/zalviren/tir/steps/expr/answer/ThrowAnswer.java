package com.zalviren.tir.steps.expr.answer;

import com.zalviren.tir.code.mocks.parts.ThrowAction;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;

/** The stubbed method throws the value of an expression: the same as a {@link ThrowAction}. */
public class ThrowAnswer extends ThrowAction {

  public ThrowAnswer(final Expression exception) {
    super((Step) exception);
  }
}
