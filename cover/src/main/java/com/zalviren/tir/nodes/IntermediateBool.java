package com.zalviren.tir.nodes;

import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.term.executable.ExecutableTerm;

/** A call returning a boolean, made before the act, such as a check of a value. */
public interface IntermediateBool extends Expression {

  /** The executable called. */
  ExecutableTerm getExecutable();
}
