package com.zalviren.assertion.generator.core;

import java.lang.reflect.Method;

/**
 * Writes no assertion that an observer returns {@code false}: such a literal says little. The
 * observers that the pattern filter leaves unasserted are not its concern.
 */
public final class BooleanLiteralAssertionFilter extends AssertionRecorder {

  private final MethodPatternFilter ignored;

  public BooleanLiteralAssertionFilter(final MethodPatternFilter ignored) {
    super(AssertionOptions.defaults());
    this.ignored = ignored;
  }

  @Override
  public boolean accepts(final Method observer, final Object value) {
    return ignored.excludes(observer) || !Boolean.FALSE.equals(value);
  }
}
