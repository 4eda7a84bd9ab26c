/*
 * Decider that excludes methods selected by class patterns, answering NO with the configured
 * reason and MAYBE otherwise. classify returns NONE when a matching pattern selects all of the
 * class's methods. It returns SOME when matching patterns only select some methods, and UNKNOWN
 * when no pattern matches the class.
 */
package com.zalviren.shaded.cover.ris.transform.decision;

import com.zalviren.shaded.cover.ris.transform.pattern.ClassPattern;

public final class ExclusionDecider implements Decider {
  private final ClassPattern[] patterns;
  private final String reason;

  public ExclusionDecider(final String reason, final String... patterns) {
    // Patterns are compiled once here, so a malformed pattern fails at construction with
    // IllegalArgumentException.
    this.patterns = ClassPattern.compile(patterns);
    this.reason = reason;
  }

  @Override
  public final MethodDecision decide(
      final String internalClassName,
      final String methodName,
      final String methodDescriptor) {
    for (final ClassPattern pattern : this.patterns) {
      // The first matching pattern decides; every exclusion carries the same reason.
      if (pattern.matchesClassAndMethod(internalClassName, methodName)) {
        return new MethodDecision(MethodDecision.Verdict.NO, this.reason);
      }
    }
    final String noReason = null;
    return new MethodDecision(MethodDecision.Verdict.MAYBE, noReason);
  }

  @Override
  public final ClassDecision classify(final String className) {
    boolean matchesAny = false;
    for (final ClassPattern pattern : this.patterns) {
      if (pattern.matchesClass(className)) {
        if (pattern.matchesAllMethods()) {
          // All methods in this class are excluded, no point in further inspection:
          return new ClassDecision(ClassDecision.Coverage.NONE, this.reason);
        } else {
          matchesAny = true;
        }
      }
    }
    // partial() carries no reason, unlike the NONE result above.
    return matchesAny ? ClassDecision.partial() : ClassDecision.unknown();
  }
}
