package com.zalviren.tir;

/** What a dependency injection framework records about the class under test. */
public interface Attribute {

  /** Whether the class under test is a Spring component. */
  default boolean isSpring() {
    return false;
  }
}
