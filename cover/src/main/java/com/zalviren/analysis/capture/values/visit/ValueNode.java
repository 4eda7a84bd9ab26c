package com.zalviren.analysis.capture.values.visit;

/** A value seen during execution, as a tree that a {@link ValueVisitor} translates. */
public interface ValueNode {

  /** Hands this value to the visitor's method for its kind; returns what that method returns. */
  Object accept(ValueVisitor visitor, Object context);
}
