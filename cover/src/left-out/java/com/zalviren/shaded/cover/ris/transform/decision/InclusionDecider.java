/*
 * Decider that includes methods selected by class patterns, answering YES for a match and MAYBE
 * otherwise, always with no reason. classify returns ALL when a matching pattern selects every
 * method of the class. It returns SOME when matching patterns list particular methods, and UNKNOWN
 * when no pattern matches the class.
 */
package com.zalviren.shaded.cover.ris.transform.decision;

import com.zalviren.shaded.cover.ris.transform.pattern.ClassPattern;

public final class InclusionDecider implements Decider {
  private final ClassPattern[] patterns;

  public InclusionDecider(final String... patterns) {
    this.patterns = ClassPattern.compile(patterns);
  }

  @Override
  public final MethodDecision decide(
      final String internalClassName,
      final String methodName,
      final String methodDescriptor) {
    for (final ClassPattern pattern : this.patterns) {
      // The first matching pattern decides; order among patterns does not change the verdict.
      if (pattern.matchesClassAndMethod(internalClassName, methodName)) {
        final String noReason = null;
        return new MethodDecision(MethodDecision.Verdict.YES, noReason);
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
          // All methods in this class are included, no point in further inspection:
          final String noReason = null;
          return new ClassDecision(ClassDecision.Coverage.ALL, noReason);
        } else {
          matchesAny = true;
        }
      }
    }
    return matchesAny ? ClassDecision.partial() : ClassDecision.unknown();
  }
}
