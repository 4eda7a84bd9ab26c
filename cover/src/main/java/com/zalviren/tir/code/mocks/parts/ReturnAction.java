package com.zalviren.tir.code.mocks.parts;

import com.zalviren.tir.steps.base.mocking.ReturnActionSpec;
import com.zalviren.tir.steps.model.Step;

/** The stubbed method returns the value of a step. */
public class ReturnAction extends ReturnActionSpec {

  public ReturnAction(final Step value) {
    super(value);
  }
}
