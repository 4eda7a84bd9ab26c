package com.zalviren.analysis.capture.values.nodes;

import com.zalviren.analysis.capture.values.visit.ValueNode;
import com.zalviren.analysis.capture.values.visit.ValueVisitor;
import com.zalviren.cover.commons.reflect.FieldIdentifier;

import javax.annotation.Nullable;

/** The value read from a field: of the receiver, or a static field when there is none. */
public final class FieldNode implements ValueNode {
  @Nullable public final ValueNode receiver;
  public final FieldIdentifier field;

  public FieldNode(@Nullable final ValueNode receiver, final FieldIdentifier field) {
    this.receiver = receiver;
    this.field = field;
  }

  @Override
  public Object accept(final ValueVisitor visitor, final Object context) {
    return visitor.visitField(field, context);
  }
}
