package com.zalviren.shaded.cover.ris.transform.decision;

public interface Decider {
  /**
   * A verdict plus an optional reason. The reason is null whenever the decider gives none, as with
   * every MAYBE here.
   */
  final class MethodDecision {
    /**
     * Plain int constants, compared with != rather than through an enum type.
     */
    public final static class Verdict {
      public final static int YES = 1;
      public final static int NO = 2;
      public final static int MAYBE = 3;
    }

    public MethodDecision(final int decision, final String reason) {
      this.decision = decision;
      this.reason = reason;
    }

    public final int decision;
    public final String reason;
  }

  final class ClassDecision {
    public final static class Coverage {
      /** All methods matched, we can cover them. */
      public final static int ALL = 1;
      /** Some methods matched, maybe some mismatched, we may cover some. */
      public final static int SOME = 2;
      /** All methods mismatched, can't cover the class. */
      public final static int NONE = 3;
      /**
       * No opinion. CompositeDecider moves on to the next delegate only for this value.
       */
      public final static int UNKNOWN = 4;
    }

    public int coverage;
    public String reason;

    ClassDecision(final int coverage, final String reason) {
      this.coverage = coverage;
      this.reason = reason;
    }

    static ClassDecision partial() {
      return new ClassDecision(Coverage.SOME, null);
    }

    static ClassDecision unknown() {
      return new ClassDecision(Coverage.UNKNOWN, null);
    }
  }

  /**
   * Decide whether the specified method should be covered or not.
   */
  MethodDecision decide(
      String internalClassName,
      String methodName,
      String methodDescriptor);

  /**
   * Classify the specified class by how many of its methods may be covered.
   */
  default ClassDecision classify(final String internalClassName) {
    // Deciders that do not override this report SOME, which a composite treats as a definite class
    // answer.
    return new ClassDecision(ClassDecision.Coverage.SOME, null);
  }
}
