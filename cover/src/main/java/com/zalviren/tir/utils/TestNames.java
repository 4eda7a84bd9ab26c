package com.zalviren.tir.utils;

/** Names of generated tests. */
public final class TestNames {

  private TestNames() {
  }

  /** One name for a test of two methods: the first, then the second with a capital letter. */
  public static String combine(final String first, final String second) {
    return second.isEmpty() ? first : first + Character.toUpperCase(second.charAt(0)) + second.substring(1);
  }
}
