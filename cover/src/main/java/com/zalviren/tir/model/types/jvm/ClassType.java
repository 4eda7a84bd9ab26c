package com.zalviren.tir.model.types.jvm;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Arrays;

/** A class or interface type. Every class type term is one. */
public interface ClassType extends TypeModel, com.zalviren.tir.types.JavaType {

  /** Starts building the type of the class. */
  static ClassTypeTerm.Builder of(final Class<?> type) {
    return ClassTypeTerm.of(type);
  }

  /** The class with the given type arguments; none gives the raw type of a generic class. */
  static ClassType of(final Class<?> type, final TypeModel... typeArguments) {
    return ClassTypeTerm.of(type).buildWithArguments(
        Arrays.stream(typeArguments).map(Term.class::cast).toArray(Term[]::new));
  }

  Class<?> getJavaClass();

  /** Same as {@link #getJavaClass()}. */
  Class<?> getRawClass();

  /** Same as {@link #getJavaClass()}. */
  Class<?> javaClass();
}
