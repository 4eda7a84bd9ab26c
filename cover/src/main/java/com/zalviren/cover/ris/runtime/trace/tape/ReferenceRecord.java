/*
 * Holds an object reference id read from a tape, printed as x plus eight hex digits, so 255
 * becomes x000000ff.
 */
package com.zalviren.cover.ris.runtime.trace.tape;

/** A record for a reference. */
public final class ReferenceRecord implements TapeValue {
  public final int id;

  public ReferenceRecord(int id) {
    this.id = id;
  }

  @Override
  public final String toString() {
    return String.format("x%08x", id);
  }
}
