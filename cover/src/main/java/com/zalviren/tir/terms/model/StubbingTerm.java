package com.zalviren.tir.terms.model;

import com.zalviren.tir.expr.nodes.Expression;

/** A step that stubs a mock. */
public interface StubbingTerm extends Expression {

  /** The mock stubbed; none for a static method. */
  com.zalviren.tir.steps.model.Step getMock();

  /** The method stubbed. */
  com.zalviren.tir.term.executable.ExecutableTerm getInvocation();
}
