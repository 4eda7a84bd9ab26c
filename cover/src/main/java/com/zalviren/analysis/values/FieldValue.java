/*
 * Value read from a field of the receiver, sized by the field type and carrying its name; equality
 * is by identity.
 */
package com.zalviren.analysis.values;

import org.objectweb.asm.Type;

import com.zalviren.analysis.value.SizedValue;

final class FieldValue implements SizedValue {
  private int size;

  public final String name;

  FieldValue(Type type, String name) {
    this.size = type.getSize();
    this.name = name;
  }

  @Override
  public final int getSize() {
    return this.size;
  }
}
