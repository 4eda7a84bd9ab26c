package com.zalviren.tir.types.terms.model;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Optional;

/** A type as the builders and parameter specs see it. Every type term is one. */
public interface TypeTerm extends TypeModel {

  /** Starts building the type of the class. */
  static ClassTypeTerm.Builder fromClass(final Class<?> type) {
    return ClassTypeTerm.of(type);
  }

  /** The class of the type, empty for type variables and wildcards. */
  Optional<Class<?>> findRawClass();

  Class<?> getRawClass();

  /** The component type of an array type; null for other types. */
  Term getComponentType();

  /** The terms this type is built from: type arguments, component or bounds. */
  Term[] getSubterms();

  Term[] getTypeArguments();

  /** The class of the type; {@code Object} where it has none of its own. */
  Class<?> getType();
}
