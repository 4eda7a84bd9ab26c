package com.zalviren.cover.ris.trace;

import com.zalviren.cover.ris.lookup.ExecutableLookup;

/** An array recorded in the trace: its true length and the elements that were kept. */
public class ArrayValue implements TraceElement {
  public final int length;
  public final TraceElement[] elements;

  public ArrayValue(int length, TraceElement[] elements) {
    this.length = length;
    this.elements = elements;
  }

  @Override
  public String getDescription() {
    return "[" + ExecutableLookup.describeTypes(elements) + "]";
  }

  @Override
  public String toString() {
    return getDescription();
  }
}
