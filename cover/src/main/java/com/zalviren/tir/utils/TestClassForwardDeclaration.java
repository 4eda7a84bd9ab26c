package com.zalviren.tir.utils;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

/**
 * Stands for the test class that is being written, which does not exist yet when the test model
 * refers to it. Test files name it by the name of this class.
 */
public final class TestClassForwardDeclaration {

  /** The type of the test class. */
  public static final TypeInfo TYPE = Term.of(TestClassForwardDeclaration.class);

  private TestClassForwardDeclaration() {
  }

  /** Whether a class name in a test file names the test class. */
  public static boolean isTestClass(final String className) {
    return TYPE.getName().equals(className);
  }
}
