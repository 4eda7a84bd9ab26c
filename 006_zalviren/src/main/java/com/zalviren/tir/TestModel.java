package com.zalviren.tir;

/** The test class definition a Spring context is created for. */
public class TestModel extends ClassSpec {

  public TestModel() {
  }

  public TestModel(final TestClassDefinition from) {
    super(from);
  }
}
