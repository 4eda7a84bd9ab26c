package com.zalviren.cover.ris.transform.rules;

import javax.annotation.Nullable;

/**
 * A rule for selecting methods to investigate or exclude from investigate.
 */
public interface Rule {

  /**
   * MAYBE means no opinion, and lets a CompositeRule ask its next rule.
   */
  Result checkMethod(String className, String methodName, String descriptor);

  /**
   * By default a rule claims some coverage of every class, with no reason.
   */
  default Summary checkClass(String className) {
    return new Summary(Summary.Coverage.SOME, null);
  }

  final class Result {
    public enum Verdict {
      YES, NO, MAYBE
    }

    public final Verdict verdict;
    @Nullable
    public final String reason;

    public Result(final Verdict verdict, @Nullable final String reason) {
      this.verdict = verdict;
      this.reason = reason;
    }
  }

  final class Summary {

    /**
     * UNKNOWN is the class-level form of no opinion; CompositeRule then asks the next rule.
     */
    public enum Coverage {
      ALL,
      SOME,
      NONE,
      UNKNOWN
    }

    public Coverage coverage;
    @Nullable
    public String reason;

    Summary(final Coverage coverage, @Nullable final String reason) {
      this.coverage = coverage;
      this.reason = reason;
    }

    static Summary partial() {
      return new Summary(Coverage.SOME, null);
    }

    static Summary unknown() {
      return new Summary(Coverage.UNKNOWN, null);
    }
  }
}
