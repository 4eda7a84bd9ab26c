package com.zalviren.tir.types.model.kinds;

import com.zalviren.cover.commons.reflect.ClassName;

/** A type that has a class name. Every class type term is one. */
public interface NamedType {

  ClassName getQualifiedName();
}
