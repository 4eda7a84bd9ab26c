package com.zalviren.naming;

/** Conversions between the JVM's internal class names and binary names. */
public final class NameConverter {

  private NameConverter() {}

  /** "a/b/C$D" gives "a.b.C$D"; null stays null. */
  public static String toBinaryName(String internalName) {
    return internalName == null ? null : internalName.replace('/', '.');
  }

  /** Same as {@link #toBinaryName}. */
  public static String fromInternalName(String internalName) {
    return toBinaryName(internalName);
  }
}
