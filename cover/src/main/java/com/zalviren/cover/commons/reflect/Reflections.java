package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Method;
import java.util.Set;

/** What kind of class or method reflection finds, as the fuzzer's value seeding asks it. */
public final class Reflections {
  private Reflections() {}

  /** Whether the class is one of the kinds or a subtype of one, e.g. an ArrayList of List. */
  public static boolean isKind(final Class<?> clazz, final Set<Class<?>> kinds) {
    return kinds.stream().anyMatch(kind -> kind.isAssignableFrom(clazz));
  }

  /**
   * Whether no instance of the class is built from its members: a class of the platform, or one
   * that has no instances of its own (interface, abstract class, enum, array, primitive).
   */
  public static boolean isExcludedClass(final Class<?> clazz) {
    return ClassUtils.isJclClass(clazz)
        || ReflectionUtils.isAbstractClassOrInterface(clazz)
        || clazz.isEnum()
        || clazz.isArray()
        || clazz.isPrimitive();
  }

  /** Whether the compiler made the method rather than the source, such as a bridge method. */
  public static boolean isExcludedMethod(final Method method) {
    return method.isSynthetic() || method.isBridge();
  }

  /** Whether the class has a public method with the name and parameter types. */
  public static boolean hasMethod(
      final Class<?> clazz, final String name, final Class<?>... parameterTypes) {
    try {
      clazz.getMethod(name, parameterTypes);
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }
}
