package com.zalviren.tir;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The steps that give a field of the object under test its value. */
public class FieldInjection {

  private final List<Object> steps;

  public FieldInjection(final List<?> steps) {
    this.steps = Collections.unmodifiableList(new ArrayList<>(steps));
  }

  /** The steps, in order. */
  public List<Object> getSteps() {
    return steps;
  }

  @Override
  public String toString() {
    return "field injection " + steps;
  }
}
