package com.zalviren.cover.ris.trace;

/** An object recorded in the trace only by its object id. */
public class ObjectIdValue implements TraceElement {
  public final int id;

  public ObjectIdValue(int id) {
    this.id = id;
  }

  @Override
  public String getDescription() {
    return String.format("x%08x", id);
  }

  @Override
  public String toString() {
    return getDescription();
  }
}
