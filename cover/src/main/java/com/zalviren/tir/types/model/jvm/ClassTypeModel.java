package com.zalviren.tir.types.model.jvm;

import com.zalviren.tir.types.model.core.TypeModel;

/** A type model of a class or interface. Every class type term is one. */
public interface ClassTypeModel extends TypeModel {

  /** The class. */
  Class<?> getType();

  /** Same as {@link #getType()}. */
  Class<?> getJavaClass();
}
