package com.zalviren.tir;

import com.zalviren.tir.expr.nodes.Expression;

/** Which values of a test are used. */
public interface ValueUsage {

  /** Whether a step of the test uses the value. */
  boolean isUsed(Expression value);
}
