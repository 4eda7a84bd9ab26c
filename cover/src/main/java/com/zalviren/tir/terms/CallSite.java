package com.zalviren.tir.terms;

import com.zalviren.tir.term.executable.ExecutableTerm;

import java.util.Objects;

/** A call of a method or constructor in a test, as the mocking decisions see it. */
public final class CallSite {

  private final ExecutableTerm target;

  public CallSite(final ExecutableTerm target) {
    this.target = Objects.requireNonNull(target, "target");
  }

  /** The method or constructor called. */
  public ExecutableTerm getTarget() {
    return target;
  }

  /** Whether the call is of an instance method, on an object of the declaring class. */
  public boolean isInstanceCall() {
    return target.isInstanceMethod();
  }

  @Override
  public String toString() {
    return target.toString();
  }
}
