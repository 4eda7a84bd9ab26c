package com.zalviren.tir;

/**
 * What a dependency injection framework records about the class under test: the resolver of the
 * dependencies of the object under test.
 */
public interface Attribute extends TypeResolver {

  /** Whether the class under test is a Spring component. */
  default boolean isSpring() {
    return false;
  }
}
