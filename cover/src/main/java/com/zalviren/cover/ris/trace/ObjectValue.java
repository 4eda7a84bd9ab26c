/*
 * Wraps a recorded constant, which may be null, and describes it with RuntimeUtil.formatValue.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.shaded.cover.ris.runtime.util.RuntimeUtil;

import javax.annotation.Nullable;

/** Represents a constant object value recorded in the trace. */
public class ObjectValue implements TraceElement {
  @Nullable public final Object value;

  public ObjectValue(@Nullable Object object) {
    // Class instances are rejected when assertions are enabled.
    assert object == null || (object.getClass() != Class.class) : "Expected object of a different type than Class";
    value = object;
  }

  @Override
  public String getDescription() {
    return toString();
  }

  @Override
  public String toString() {
    return RuntimeUtil.formatValue(value);
  }
}
