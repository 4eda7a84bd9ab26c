package com.zalviren.analysis.capture.values.nodes;

import com.zalviren.analysis.capture.values.visit.ValueNode;
import com.zalviren.analysis.capture.values.visit.ValueVisitor;

import javax.annotation.Nullable;

/** A constant: a primitive (as the stack holds it), a string, a class or null. */
public final class ConstantNode implements ValueNode {
  @Nullable public final Object value;

  public ConstantNode(@Nullable final Object value) {
    this.value = value;
  }

  @Override
  public Object accept(final ValueVisitor visitor, final Object context) {
    return visitor.visitNullable(value, context);
  }
}
