package com.zalviren.tir;

/**
 * The method of a test: its body, as a builder makes it, and its declaration. A test with
 * metadata of its own is made of it (see {@link TestCase#TestCase(TestBody, TestMetadata)}).
 */
public class TestMethod extends TestBody {

  TestMethod(final TestCase test) {
    super(test.getSteps(), test);
  }

  /** The declaration of the test method: its name. */
  public Declaration getDeclaration() {
    return new Declaration(test().getName());
  }
}
