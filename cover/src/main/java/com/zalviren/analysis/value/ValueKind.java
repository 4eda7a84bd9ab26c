package com.zalviren.analysis.value;

import org.objectweb.asm.Type;

/**
 * A Value that has a size of 1 or 2.
 */
public enum ValueKind implements SizedValue {
  TOP(1),
  GEN1(1),
  GEN2(2),
  /**
   * THIS marks local 0 of an instance method. GETFIELD on it yields a FieldValue.
   */
  THIS(1);

  private final int size;

  ValueKind(final int size) {
    this.size = size;
  }

  @Override
  public final int getSize() {
    return size;
  }

  /**
   * Returns null, TOP, GEN1 or GEN2 depending on its type descriptor.
   *
   * @param type Type descriptor.
   * @return Appropriate ValueKind;
   */
  public static ValueKind make(final Type type) {
    // A null type gives TOP. A void type gives null, so no value is produced for a void result.
    if (type == null) {
      return TOP;
    } else if (type.getSort() == Type.VOID) {
      return null;
    } else if (type.getSize() == 2) {
      return GEN2;
    } else {
      return GEN1;
    }
  }
}
