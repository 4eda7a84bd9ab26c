package com.zalviren.tir.types.signature.model;

/** A class type of a bean signature. Every class type term is one. */
public interface ClassTypeExpr extends TypeExpr {

  /** The class of the type. */
  Class<?> getTypeClass();
}
