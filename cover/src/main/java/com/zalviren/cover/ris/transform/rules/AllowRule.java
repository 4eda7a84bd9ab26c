/*
 * Grants investigation to methods matching any of the parsed patterns, and answers MAYBE otherwise
 * so other rules can decide. Class summaries report ALL when a matching pattern covers every
 * method, SOME when matching patterns cover only some methods, and UNKNOWN when nothing matches.
 */
package com.zalviren.cover.ris.transform.rules;

import com.zalviren.cover.ris.pattern.MatcherParser;
import com.zalviren.cover.ris.pattern.MethodMatcher;

/**
 * Always allows investigating methods that match a given pattern.
 */
public final class AllowRule implements Rule {
  private final MethodMatcher[] patterns;

  public AllowRule(final String... patterns) {
    this.patterns = MatcherParser.parseAll(patterns);
  }

  @Override
  public final Result checkMethod(final String className, final String methodName, final String descriptor) {
    // Only class and method name are matched; the descriptor is ignored, so every overload gets
    // the same verdict.
    for (final MethodMatcher pattern : patterns) {
      if (pattern.matches(className, methodName)) {
        return new Result(Result.Verdict.YES, null);
      }
    }
    return new Result(Result.Verdict.MAYBE, null);
  }

  @Override
  public final Summary checkClass(final String className) {
    boolean allAllow = false;
    for (final MethodMatcher pattern : patterns) {
      if (pattern.matchesClass(className)) {
        if (pattern.allowsAllMethods()) {
          return new Summary(Summary.Coverage.ALL, null);
        }
        allAllow = true;
      }
    }

    if (allAllow) {
      return Summary.partial();
    }
    return Summary.unknown();
  }
}
