package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;

/** Reflected generic types. */
public final class GenericTypes {

  private GenericTypes() {
  }

  /**
   * The type a value of the given type is known to have: a wildcard becomes its upper bound
   * ({@code ? extends Foo} is {@code Foo}, {@code ?} is {@code Object}); other types stay.
   */
  public static Type resolve(final Type type) {
    if (type instanceof WildcardType) {
      return resolve(((WildcardType) type).getUpperBounds()[0]);
    }
    return type;
  }
}
