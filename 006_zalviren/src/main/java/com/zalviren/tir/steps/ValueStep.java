package com.zalviren.tir.steps;

/** A step that computes a value. */
public interface ValueStep {

  /** Whether computing the value has no effect, so it can be written where it is used. */
  boolean isPure();
}
