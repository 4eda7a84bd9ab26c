package com.zalviren.tir.type;

import com.zalviren.tir.term.executable.ExecutableTerm;

/** A call of a method, as a step of a dependency injection makes it. */
public final class Invocation {

  private final ExecutableTerm method;

  private Invocation(final ExecutableTerm method) {
    this.method = method;
  }

  public static Invocation of(final ExecutableTerm method) {
    return new Invocation(method);
  }

  public ExecutableTerm getMethod() {
    return method;
  }
}
