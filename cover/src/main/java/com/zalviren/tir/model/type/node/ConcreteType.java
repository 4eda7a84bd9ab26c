package com.zalviren.tir.model.type.node;

/** A type that values have. */
public interface ConcreteType extends TypeNode {

  /** The class of values of the type. */
  Class<?> getJavaClass();
}
