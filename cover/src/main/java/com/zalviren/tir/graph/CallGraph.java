package com.zalviren.tir.graph;

/**
 * The calls of a generation as the engine weighs their outcomes: which exceptions are expected of
 * them, besides the types they refer to.
 */
public class CallGraph extends TypeGraph {

  /** Whether the exception is an expected outcome rather than a finding: by default none is. */
  public boolean isExpected(final Throwable exception) {
    return false;
  }
}
