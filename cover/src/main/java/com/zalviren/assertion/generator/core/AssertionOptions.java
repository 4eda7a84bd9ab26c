package com.zalviren.assertion.generator.core;

import java.lang.reflect.Method;

/** The options of an assertion run: by default every observer the index names is asserted. */
public class AssertionOptions {

  private static final AssertionOptions DEFAULTS = new AssertionOptions();

  protected AssertionOptions() {
  }

  public static AssertionOptions defaults() {
    return DEFAULTS;
  }

  /** Whether the observer is left unasserted. */
  public boolean excludes(final Method observer) {
    return false;
  }
}
