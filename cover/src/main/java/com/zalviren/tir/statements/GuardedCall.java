package com.zalviren.tir.statements;

/** A call whose exception the test catches. */
public interface GuardedCall {

  /** Whether the call is inside a try block that catches its exceptions. */
  boolean isGuarded();
}
