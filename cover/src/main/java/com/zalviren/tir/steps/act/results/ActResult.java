package com.zalviren.tir.steps.act.results;

import com.zalviren.tir.steps.model.Step;

/** What a stubbed call returns: the value of a step. */
public class ActResult {

  public final Step value;

  public ActResult(final Step value) {
    this.value = value;
  }
}
