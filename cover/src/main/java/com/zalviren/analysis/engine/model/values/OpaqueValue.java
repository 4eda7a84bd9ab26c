package com.zalviren.analysis.engine.model.values;

import com.zalviren.analysis.capture.values.visit.ValueVisitor;

/** A model value the model says nothing of: any value of the type will do. */
public final class OpaqueValue implements ModelValue {

  @Override
  public Object accept(final ValueVisitor visitor, final Object context) {
    return visitor.visitBoolean(true, context);
  }
}
