package com.zalviren.cover.commons.lang;

/** Names that the Java language reserves for the compiler. */
public final class Keywords {

  /** The character that compilers use in the names of the members they generate. */
  private static final char SYNTHETIC_MARKER = '$';

  private Keywords() {}

  /**
   * True for a member name that a compiler or code generator made up, such as
   * {@code lambda$run$0}, {@code access$000} or {@code $jacocoInit}: such names hold a '$', which
   * source code does not use by convention.
   */
  public static boolean isSynthetic(String name) {
    return name.indexOf(SYNTHETIC_MARKER) >= 0;
  }
}
