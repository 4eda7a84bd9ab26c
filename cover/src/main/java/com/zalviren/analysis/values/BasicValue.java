package com.zalviren.analysis.values;

import org.objectweb.asm.Type;

import com.zalviren.analysis.value.SizedValue;

enum BasicValue implements SizedValue {
  TOP(1),  // uninitialized
  GEN1(1),  // one generic word
  GEN2(2),  // two generic words
  THIS(1);  // this is treated as one generic word

  private final int size;

  BasicValue(int size) {
    this.size = size;
  }

  @Override
  public final int getSize() {
    return this.size;
  }

  /**
   * A null type gives TOP, and void gives null because no value is pushed. Long and double give
   * GEN2; every other type gives GEN1.
   */
  public static SizedValue make(Type type) {
    if (type == null) {
      return TOP;
    } else if (type.getSort() == Type.VOID) {
      return null;
    } else {
      return type.getSize() == 2 ? GEN2 : GEN1;
    }
  }
}
