package com.zalviren.cover.ris.runtime.trace.tape;

/** A record for an array value. */
public class ArrayRecord implements TapeValue {
  /** The true length in the case that not all elements are recorded. */
  public final int trueLength;

  /** Array elements (possibly a subset). */
  public final TapeValue[] elements;

  public ArrayRecord(int trueLength, TapeValue[] elements) {
    // Checked only when assertions are enabled.
    assert trueLength >= elements.length : "Array record where true length is smaller than actual length";
    this.trueLength = trueLength;
    this.elements = elements;
  }

  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();

    sb.append('[');
    // At most 10 elements are printed.
    int limit = Integer.min(elements.length, 10);
    for (int i = 0; i < limit; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(elements[i]);
    }

    // Lengths are shown when recording kept fewer elements or printing cut them. For example, 25
    // kept of 100 prints ten, then "..., len 25, true-len 100".
    if (elements.length != trueLength || 10 < elements.length) {
      if (limit > 0) {
        sb.append(", ... ");
      }
      sb.append("len ").append(elements.length);
      sb.append(", true-len ").append(trueLength);
    }
    sb.append(']');
    return sb.toString();
  }
}
