package com.zalviren.tir.utils;

import com.zalviren.cover.commons.reflect.MethodReference;

/** Names tests after the methods they call. */
public final class TestNaming {

  private TestNaming() {
  }

  /** The name of a test of the method, such as {@code testEquals}. */
  public static String nameFor(final MethodReference method) {
    return TestNames.combine("test", method.methodName);
  }

  /** The name of a test of the method that also calls the other, such as {@code testEqualsHashCode}. */
  public static String nameFor(final MethodReference method, final MethodReference other) {
    return TestNames.combine(nameFor(method), other.methodName);
  }
}
