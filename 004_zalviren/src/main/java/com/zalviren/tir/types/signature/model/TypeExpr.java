package com.zalviren.tir.types.signature.model;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

/** A type in a bean signature. Every type term is one. */
public interface TypeExpr extends TypeModel {

  /** The type, whichever of its names it is known by. */
  static Term of(final TypeModel type) {
    return (Term) type;
  }

  /** The type as the bean model's {@link JavaType}. */
  Term toJavaType();
}
