package com.zalviren.tir;

/** The test class definition a dependency injection context is resolved for. */
public class ContextInput extends TestModel {

  public ContextInput() {
  }

  public ContextInput(final TestClassDefinition from) {
    super(from);
  }
}
