package com.zalviren.cover.commons.reflect;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Optional;

public final class TypeUtils {

  /**
   * When we speak about "un-wrap an Optional" we mean: If the `type` is an `Optional<String>`, then
   * return `String`. For anything else the `type` is simply returned back.
   *
   * @param type The type to unwrap
   * @return Unwrapped value for Optionals or the original type unchanged
   */
  public static Type unwrapOptional(Type type) {
    // Only a parameterized Optional is unwrapped. A raw Optional is a Class and comes back
    // unchanged. The result may be a wildcard: Optional<? extends Number> gives "? extends
    // Number".
    if ((type instanceof ParameterizedType)) {
      ParameterizedType pt = (ParameterizedType) type;
      if (pt.getRawType().equals(Optional.class)) {
        return pt.getActualTypeArguments()[0];
      }
    }
    return type;
  }
}
