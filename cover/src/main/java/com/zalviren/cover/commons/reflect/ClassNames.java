package com.zalviren.cover.commons.reflect;

import com.zalviren.cover.launcher.Packages;

/**
 * The names of classes as the engine, the messages and the written tests use them: package,
 * simple and display names, and whether a name belongs to the platform or to this program.
 */
public final class ClassNames {
  private ClassNames() {}

  /** The binary name, as messages report a class. */
  public static String describe(Class<?> clazz) {
    return clazz.getName();
  }

  /** The name as Java source spells it, e.g. {@code java.util.Map.Entry} or {@code int[]}. */
  public static String displayName(Class<?> clazz) {
    return clazz.getTypeName().replace('$', '.');
  }

  public static String getName(Class<?> clazz) {
    return clazz.getName();
  }

  /** The qualified name of a class, e.g. a bean type read from an annotation. */
  public static String toClassName(Class<?> clazz) {
    return clazz.getName();
  }

  public static String simpleName(Class<?> clazz) {
    return clazz.getSimpleName();
  }

  /** {@code a.b.Outer$Inner} gives {@code Inner}. */
  public static String getSimpleName(String className) {
    return TypeNames.simpleName(className);
  }

  /** A type name without its package qualifiers: {@code java.util.List<java.lang.String>} gives
   * {@code List<String>}. */
  public static String shortName(String typeName) {
    return typeName.replaceAll("[\\w$]+\\.", "");
  }

  /** The package of the class, or of the element class of an array. */
  public static String packageOf(Class<?> clazz) {
    return TypeNames.packageOf(clazz);
  }

  /** The package part of a qualified class name, "" for the default package. */
  public static String packageOf(String className) {
    return Utils.extractPackage(className);
  }

  public static String packageName(Class<?> clazz) {
    return packageOf(clazz);
  }

  public static String packagePrefix(Class<?> clazz) {
    return packageOf(clazz);
  }

  /** {@code java.util.Map$Entry} becomes {@code java/util/Map$Entry}. */
  public static String toInternalName(String binaryName) {
    return Utils.toRawName(binaryName);
  }

  /** {@code java/util/Map$Entry} becomes {@code java.util.Map$Entry}. */
  public static String toBinaryName(String name) {
    return Utils.toBinaryName(name);
  }

  /** A class of the Java platform, loaded by the bootstrap or platform class loader. */
  public static boolean isBootstrapClass(String binaryName) {
    return Packages.STANDARD_LIBRARY.test(binaryName);
  }

  /** A class that may be the user's: not one of the platform. */
  public static boolean isCandidate(String binaryName) {
    return !isBootstrapClass(binaryName);
  }

  /** A class of this program itself, which is never treated as the user's. */
  public static boolean isIgnored(String className) {
    return Packages.COVER.test(className);
  }
}
