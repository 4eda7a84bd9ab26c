package com.zalviren.tir.model.code.ops;

import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.types.TypeInfo;

/** New variables of the steps that a dependency injection adds. */
public final class Variables {

  private Variables() {
  }

  /** The type of a new variable of the given type. */
  public static TypeInfo of(final JavaType type) {
    return (TypeInfo) type;
  }
}
