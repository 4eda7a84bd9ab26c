package com.zalviren.analysis.engine.model.values;

import com.zalviren.analysis.capture.values.visit.ValueVisitor;

import javax.annotation.Nullable;

/** A model value that is a known object, or null. */
public final class ReferenceValue implements ModelValue {
  @Nullable private final Object value;

  public ReferenceValue(@Nullable final Object value) {
    this.value = value;
  }

  @Nullable
  public Object getValue() {
    return value;
  }

  @Override
  public Object accept(final ValueVisitor visitor, final Object context) {
    return visitor.visitNullable(value, context);
  }
}
