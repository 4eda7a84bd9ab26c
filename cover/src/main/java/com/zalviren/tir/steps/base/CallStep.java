package com.zalviren.tir.steps.base;

import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.executable.ExecutableTerm;

/** A step that calls a method or constructor. */
public interface CallStep {

  ExecutableTerm method();

  /** The step the call is made on; null for static calls and constructors. */
  Step issuer();
}
