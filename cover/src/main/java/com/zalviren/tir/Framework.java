package com.zalviren.tir;

/** A framework the test runs with, such as a mocking or dependency injection framework. */
public interface Framework extends Attribute {

  /** Whether the framework is Spring's, whose tests get Spring's runner and annotations. */
  @Override
  default boolean isSpring() {
    return false;
  }
}
