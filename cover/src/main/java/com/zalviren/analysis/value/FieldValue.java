package com.zalviren.analysis.value;

import org.objectweb.asm.Type;

/**
 * A Value that has an associated field name.
 */
final class FieldValue implements SizedValue {
  /**
   * FieldValue does not override equals, so two instances are equal only when they are the same
   * object.
   */
  FieldValue(final Type type, final String name) {
    this.size = type.getSize();
    this.name = name;
  }

  @Override
  public final int getSize() {
    return size;
  }

  private int size;
  public final String name;
}
