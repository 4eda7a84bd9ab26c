package com.zalviren.cover.commons.reflect;

/**
 * The annotation on a generated test that lists the methods under test, as JVM signatures, so the
 * test can be related back to the methods it was written for.
 */
public final class MethodsUnderTestAnnotation {

  public static final ClassName CLASS_NAME =
      new ClassName("com.zalviren.cover.annotations", "MethodsUnderTest");

  private MethodsUnderTestAnnotation() {}
}
