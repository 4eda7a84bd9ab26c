package com.zalviren.cover.commons.reflect;

/**
 * Conversions between the forms of class names: binary names such as {@code java.util.Map$Entry},
 * raw (internal) names such as {@code java/util/Map$Entry}, and method descriptors.
 */
public final class Utils {
  private Utils() {}

  /**
   * @return the package of the class, or the default package for primitive types (and arrays of
   *     them, like every array takes the package of its element type)
   */
  public static String getPackageName(Class<?> aClass) {
    Class<?> elementClass = aClass;
    while (elementClass.isArray()) {
      elementClass = elementClass.getComponentType();
    }
    return elementClass.isPrimitive() ? ClassName.DEFAULT_PACKAGE : elementClass.getPackageName();
  }

  /** {@code java.util.Map$Entry} becomes {@code java/util/Map$Entry}. */
  public static String toRawName(String binaryName) {
    return binaryName.replace('.', '/');
  }

  /** {@code java/util/Map$Entry} becomes {@code java.util.Map$Entry}. */
  public static String toBinaryName(String rawName) {
    return rawName.replace('/', '.');
  }

  /** {@code java.util.Map$Entry} becomes {@code Map$Entry}. */
  public static String extractSimpleClassName(String className) {
    return className.substring(className.lastIndexOf('.') + 1);
  }

  /** {@code java.util.Map$Entry} becomes {@code java.util}; a class without package gives "". */
  public static String extractPackage(String className) {
    final int lastDot = className.lastIndexOf('.');
    return lastDot == -1 ? ClassName.DEFAULT_PACKAGE : className.substring(0, lastDot);
  }

  /** {@code (ILjava/lang/String;)V} becomes {@code (ILjava/lang/String;)}. */
  public static String extractParametersDescriptor(String methodDescriptor) {
    return methodDescriptor.substring(0, methodDescriptor.indexOf(')') + 1);
  }
}
