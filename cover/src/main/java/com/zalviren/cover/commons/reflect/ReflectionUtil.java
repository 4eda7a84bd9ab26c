package com.zalviren.cover.commons.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/** Member lookups over a class and its superclasses. */
public final class ReflectionUtil {

  private ReflectionUtil() {}

  /** Declared methods of the class, then of each superclass up to Object. */
  public static List<Method> getAllMethods(Class<?> clazz) {
    List<Method> methods = new ArrayList<>();
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      methods.addAll(Arrays.asList(c.getDeclaredMethods()));
    }
    return methods;
  }

  /** Declared fields of the class, then of each superclass up to Object. */
  public static List<Field> getAllFields(Class<?> clazz) {
    List<Field> fields = new ArrayList<>();
    for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
      fields.addAll(Arrays.asList(c.getDeclaredFields()));
    }
    return fields;
  }

  /** Whether a method of the class or of a superclass matches. */
  public static boolean anyMethodMatches(Class<?> clazz, Predicate<Method> predicate) {
    return getAllMethods(clazz).stream().anyMatch(predicate);
  }

  /** The class that encloses a nested class; null for a top-level class. */
  @Nullable
  public static Class<?> outerClass(Class<?> clazz) {
    return clazz.getEnclosingClass();
  }
}
