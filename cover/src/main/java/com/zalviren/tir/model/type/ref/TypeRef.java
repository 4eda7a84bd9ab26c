package com.zalviren.tir.model.type.ref;

import com.zalviren.tir.types.TypeInfo;
import com.zalviren.tir.types.model.nodes.CollectionType;
/** A reference to a Java type, as held by signatures. Every type term is one. */
public interface TypeRef extends CollectionType, TypeInfo {

  /** The class the type erases to. */
  Class<?> toClass();
}
