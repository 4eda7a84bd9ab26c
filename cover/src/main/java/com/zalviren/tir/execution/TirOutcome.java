package com.zalviren.tir.execution;

import com.zalviren.tir.replay.TestReplayer;

import javax.annotation.Nullable;

/** How running a test ended, as the minimizer compares runs. */
public class TirOutcome {

  /** How a run ended. */
  public enum Kind {
    /** Every step ran and every assertion held. */
    PASSED,
    /** An assertion failed. */
    FAILED,
    /** The code under test threw. */
    THREW,
    /** The test could not be run. */
    ERROR
  }

  /** Why the run ended early; null if it ran to its end. */
  @Nullable public final Exception exception;
  private final Kind kind;

  /** A run that could not start. */
  public TirOutcome(final Exception exception) {
    this.exception = exception;
    this.kind = Kind.ERROR;
  }

  TirOutcome(final TestReplayer run) {
    final Throwable thrown = run.getFatalError() != null ? run.getFatalError() : run.getException();
    this.exception = thrown == null ? null
        : thrown instanceof Exception ? (Exception) thrown : new RuntimeException(thrown);
    this.kind = run.getFatalError() != null ? Kind.ERROR
        : run.getException() != null ? Kind.THREW
        : run.getAssertionFailure() != null || !run.isComplete() ? Kind.FAILED : Kind.PASSED;
  }

  public Kind getOutcomeKind() {
    return kind;
  }

  /** Whether every step ran and every assertion held. */
  public boolean succeeded() {
    return kind == Kind.PASSED;
  }
}
