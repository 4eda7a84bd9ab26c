package com.zalviren.tir.steps;

import com.zalviren.tir.term.executable.ExecutableTerm;

/** A call of a static method. */
public interface StaticCallStep {

  ExecutableTerm getMethod();
}
