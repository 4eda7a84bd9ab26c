package com.zalviren.tir.utils;

/** The reserved words of Java. */
public final class Keywords {

  private Keywords() {
  }

  public static boolean isKeyword(final String word) {
    return JavaKeywords.isKeyword(word);
  }
}
