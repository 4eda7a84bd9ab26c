package com.zalviren.assertion.generator.core;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Options that leave unasserted the observers whose name matches one of the patterns. */
public final class MethodPatternFilter extends AssertionOptions {

  private final List<Pattern> patterns;

  private MethodPatternFilter(final List<Pattern> patterns) {
    this.patterns = new ArrayList<>(patterns);
  }

  public static MethodPatternFilter of(final List<Pattern> patterns) {
    return new MethodPatternFilter(patterns);
  }

  @Override
  public boolean excludes(final Method observer) {
    return patterns.stream().anyMatch(pattern -> pattern.matcher(observer.getName()).matches());
  }
}
