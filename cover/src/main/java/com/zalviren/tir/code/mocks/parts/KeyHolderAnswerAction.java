package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.steps.core.actions.AnswerAction;
import com.zalviren.tir.steps.model.Step;

/**
 * The stubbed update method of a JDBC template stores a generated key in the key holder it is
 * given, and reports one updated row.
 */
public class KeyHolderAnswerAction extends AnswerAction {

  /** The step whose value is the generated key. */
  public final Step generatedKey;

  public KeyHolderAnswerAction(final Step generatedKey) {
    this.generatedKey = generatedKey;
  }

  @Override
  public String toString() {
    return "key holder answer " + generatedKey.getReference();
  }
}
