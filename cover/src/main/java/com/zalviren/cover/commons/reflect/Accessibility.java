package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

import javax.annotation.Nullable;

/**
 * Whether the test of a method can use a class or member: from the package of the method's
 * class, or from another package (public only) when there is no method.
 */
public final class Accessibility {
  private Accessibility() {}

  /** Whether test code for the method can use the class. */
  public static boolean isVisible(final Class<?> clazz, @Nullable final MethodIdentifier method) {
    return ClassUtils.isAccessible(clazz, packageOf(method));
  }

  /** Whether test code for the method can call or read the member. */
  public static boolean isVisible(final Member member, @Nullable final MethodIdentifier method) {
    return ClassUtils.isAccessible(member, packageOf(method));
  }

  /**
   * Whether test code for the method can construct the class directly, with its constructor
   * without parameters: the class is concrete, needs no enclosing instance, and it and that
   * constructor can be used from the method's package.
   */
  public static boolean isAccessible(
      final Class<?> clazz, @Nullable final MethodIdentifier method) {
    if (!isVisible(clazz, method)
        || Modifier.isAbstract(clazz.getModifiers())
        || clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers())) {
      return false;
    }
    try {
      return isVisible(clazz.getDeclaredConstructor(), method);
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  private static String packageOf(@Nullable final MethodIdentifier method) {
    return method == null ? "" : Utils.extractPackage(method.className);
  }
}
