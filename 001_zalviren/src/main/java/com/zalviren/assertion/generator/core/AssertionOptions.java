package com.zalviren.assertion.generator.core;

/** The options of an assertion run; the engine's defaults are all there is to choose. */
public final class AssertionOptions {

  private static final AssertionOptions DEFAULTS = new AssertionOptions();

  private AssertionOptions() {
  }

  public static AssertionOptions defaults() {
    return DEFAULTS;
  }
}
