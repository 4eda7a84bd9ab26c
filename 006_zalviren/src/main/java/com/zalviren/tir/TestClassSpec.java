package com.zalviren.tir;

/** The test class definition the mock bean attributes add their fields to. */
public class TestClassSpec extends TestClassDefinition {

  public TestClassSpec() {
  }

  public TestClassSpec(final TestClassDefinition from) {
    super(from);
  }
}
