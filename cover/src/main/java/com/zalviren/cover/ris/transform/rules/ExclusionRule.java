/*
 * Denies investigation of methods matching any pattern, returning NO with the configured reason,
 * and MAYBE otherwise. For classes it reports NONE with that reason when a matching pattern covers
 * all methods, SOME when patterns match the class only partially, and UNKNOWN when none matches.
 */
package com.zalviren.cover.ris.transform.rules;

import com.zalviren.cover.ris.pattern.MatcherParser;
import com.zalviren.cover.ris.pattern.MethodMatcher;

/**
 * Always declines to investigate methods that match a given pattern.
 */
public final class ExclusionRule implements Rule {
  private final MethodMatcher[] patterns;
  private final String denyReason;

  public ExclusionRule(final String denyReason, final String... patterns) {
    this.patterns = MatcherParser.parseAll(patterns);
    this.denyReason = denyReason;
  }

  @Override
  public final Result checkMethod(final String className, final String methodName, final String descriptor) {
    for (final MethodMatcher pattern : patterns) {
      // The descriptor is not consulted, and every pattern yields the same reason.
      if (pattern.matches(className, methodName)) {
        return new Result(Result.Verdict.NO, denyReason);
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
          return new Summary(Summary.Coverage.NONE, denyReason);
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
