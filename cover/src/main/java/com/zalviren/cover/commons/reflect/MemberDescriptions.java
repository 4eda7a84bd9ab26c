package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.stream.Collectors;

/** Descriptions of members for people to read. */
public final class MemberDescriptions {

  private MemberDescriptions() {
  }

  /**
   * The member as a reader knows it: "Date()" for a constructor, "Instant.now()" for a method,
   * with the simple names of the parameter types, e.g. "String.indexOf(String, int)".
   */
  public static String describe(final Executable executable) {
    final String owner = executable.getDeclaringClass().getSimpleName();
    final String parameters = Arrays.stream(executable.getParameterTypes())
        .map(Class::getSimpleName)
        .collect(Collectors.joining(", ", "(", ")"));
    return executable instanceof Constructor
        ? owner + parameters
        : owner + "." + executable.getName() + parameters;
  }

  /**
   * The access modifier as source code writes it ("public", "protected", "private", or "" for
   * package access). An implicit default constructor has the access of its class, and nothing else
   * of the class's modifiers, so this is what the two are compared by.
   */
  public static String describeModifiers(final int modifiers) {
    return Modifier.toString(modifiers & (Modifier.PUBLIC | Modifier.PROTECTED | Modifier.PRIVATE));
  }
}
