package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

/** Whether generated test code can see a member, and whether it can name a class. */
public final class Visibility {
  /**
   * A '$' followed by a digit marks an anonymous or local class ("Outer$1", "Outer$1Local"), and
   * "$$" a class that a compiler or a run-time proxy generated.
   */
  private static final Pattern HIDDEN_CLASS = Pattern.compile("\\$\\d|\\$\\$");

  private Visibility() {}

  /**
   * Whether a member with these access flags can be used by a test in the package of its class,
   * that is, whether it is not private.
   *
   * @param access the member's access flags
   * @return {@code true} for public, protected and package-private members
   */
  public static boolean isVisible(int access) {
    return !Modifier.isPrivate(access);
  }

  /**
   * Whether the class can't be named in source code.
   *
   * @param className the binary name of the class
   * @return {@code true} for anonymous, local and generated classes
   */
  public static boolean isHidden(String className) {
    return HIDDEN_CLASS.matcher(className).find();
  }
}
