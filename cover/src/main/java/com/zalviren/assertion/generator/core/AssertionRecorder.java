package com.zalviren.assertion.generator.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Keeps the values that an assertion run observed, in the order it wrote their assertions. */
public class AssertionRecorder {

  private final AssertionOptions options;
  private final List<Object> observed = new ArrayList<>();

  public AssertionRecorder(final AssertionOptions options) {
    this.options = options;
  }

  /** Whether an assertion that the observer returns the value is written. */
  public boolean accepts(final Method observer, final Object value) {
    return true;
  }

  void record(final Object value) {
    observed.add(value);
  }

  List<Object> getObserved() {
    return Collections.unmodifiableList(observed);
  }
}
