package com.zalviren.analysis.basic;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.analysis.Value;

public enum PrimitiveValue implements Value {
  TOP(1),  // uninitialized
  GEN1(1),  // one generic word
  GEN2(2),  // two generic words
  THIS(1);  // this is treated as one generic word

  private final int size;

  PrimitiveValue(int size) {
    this.size = size;
  }

  @Override
  public final int getSize() {
    return this.size;
  }

  /**
   * A null type gives TOP, and void gives null because nothing is pushed. Long and double give
   * GEN2; all other types give GEN1.
   */
  public static PrimitiveValue make(Type type) {
    if (type == null) {
      return TOP;
    } else if (type.getSort() == Type.VOID) {
      return null;
    } else {
      return type.getSize() == 2 ? GEN2 : GEN1;
    }
  }
}
