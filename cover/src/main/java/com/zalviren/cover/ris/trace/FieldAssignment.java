/*
 * Records a traced field write, keeping the field identifier and the assigned value.
 */
package com.zalviren.cover.ris.trace;

import com.zalviren.cover.commons.reflect.FieldIdentifier;

import javax.annotation.Nullable;

public final class FieldAssignment extends Event {
  public final FieldIdentifier field;
  public TraceElement value;

  FieldAssignment(
      int start,
      int end,
      int depth,
      int threadId,
      long sequence,
      FieldIdentifier field,
      @Nullable TraceElement result,
      TraceElement value) {
    super(start, end, depth, threadId, sequence, result);
    this.field = field;
    this.value = value;
  }

  @Override
  public final String toString() {
    // The inherited result holds the field's owner; when there is none, as for static fields, the
    // class name is printed instead.
    String use = result == null ? field.getClassName() : result.getDescription();
    return String.format("%s.%s = %s", use, field.getFieldName(), value.getDescription());
  }
}
