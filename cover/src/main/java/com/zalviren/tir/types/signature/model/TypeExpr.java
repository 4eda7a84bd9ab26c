package com.zalviren.tir.types.signature.model;

import com.zalviren.tir.types.JavaType;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

/** A type in a bean signature. Every type term is one. */
public interface TypeExpr extends JavaType, com.zalviren.tir.model.code.classes.ClassModel,
    com.zalviren.tir.model.type.node.ReferenceType {

  /** The type, whichever of its names it is known by. */
  static Term of(final TypeModel type) {
    return (Term) type;
  }

  /** The type as the bean model's {@link JavaType}. */
  Term toJavaType();

  /** The class of the type's erasure. */
  Class<?> toRawClass();
}
