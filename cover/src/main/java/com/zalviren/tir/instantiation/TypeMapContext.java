package com.zalviren.tir.instantiation;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

/**
 * The fallback when type unification finds no arguments: each type parameter becomes the raw
 * class of its first bound, so {@code T extends Comparable<T>} gives {@code Comparable}.
 */
public class TypeMapContext implements TypeParameterContext {

  @Override
  public Term resolve(final TypeVariable<?> typeVariable) {
    return ClassTypeTerm.of(erasure(typeVariable)).buildRaw();
  }

  private static Class<?> erasure(final Type type) {
    if (type instanceof Class) {
      return (Class<?>) type;
    }
    if (type instanceof ParameterizedType) {
      return (Class<?>) ((ParameterizedType) type).getRawType();
    }
    if (type instanceof TypeVariable) {
      final Type[] bounds = ((TypeVariable<?>) type).getBounds();
      return bounds.length == 0 ? Object.class : erasure(bounds[0]);
    }
    return Object.class;
  }

  @Override
  public String toString() {
    return "type maps";
  }
}
