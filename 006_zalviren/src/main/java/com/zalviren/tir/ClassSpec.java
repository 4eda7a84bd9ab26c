package com.zalviren.tir;

/** The test class definition a Spring context loader is made of. */
public class ClassSpec extends TestClassDefinition {

  public ClassSpec() {
  }

  public ClassSpec(final TestClassDefinition from) {
    super(from);
  }
}
