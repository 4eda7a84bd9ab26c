package com.zalviren.cover.ris.runtime.trace.tape;

/**
 * A record for a class value.
 *
 * <p>Class objects are represented by the class name.
 */
public final class ClassRecord implements TapeValue {
  public final String text;

  public ClassRecord(String text) {
    this.text = text;
  }

  @Override
  public final String toString() {
    // "Foo" prints as "Foo.class".
    return this.text + ".class";
  }
}
