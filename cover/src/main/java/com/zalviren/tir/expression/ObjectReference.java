package com.zalviren.tir.expression;

import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.term.executable.ExecutableTerm;

/** A value of a test made by a call: what it refers to is the executable called. */
public interface ObjectReference extends ValueExpression {

  /** The executable whose call made the value. */
  ExecutableTerm getTarget();
}
