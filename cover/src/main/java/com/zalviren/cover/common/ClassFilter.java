package com.zalviren.cover.common;

import com.zalviren.cover.launcher.Packages;

/** Which indexed classes take part in the index's reverse dependency lists. */
public final class ClassFilter {

  private ClassFilter() {}

  /** Every class except those of the Java platform. */
  public static boolean isIncluded(String className) {
    return !Packages.STANDARD_LIBRARY.test(className);
  }
}
