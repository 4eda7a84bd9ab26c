package com.zalviren.tir;

import com.zalviren.tir.steps.model.Step;

import java.util.List;

/** The statements of a test body, in order: its steps. */
public final class TestBody {

  private final StepSequence steps;

  public TestBody(final StepSequence steps) {
    this.steps = steps;
  }

  /** The statements, as any of the interfaces every step implements; changeable. */
  @SuppressWarnings("unchecked")
  public <S> List<S> getStatements() {
    return (List<S>) steps.getEntries();
  }

  public List<Step> getSteps() {
    return steps.getSteps();
  }

  public List<Step> steps() {
    return steps.getSteps();
  }
}
