package com.zalviren.tir.steps.core;

import com.zalviren.tir.term.executable.ExecutableTerm;

/** A step about one method: a call of it, or a stub of it on a mock. */
public interface MethodStep {

  ExecutableTerm getMethod();

  /** Same as {@link #getMethod()}. */
  ExecutableTerm getMethodRef();
}
