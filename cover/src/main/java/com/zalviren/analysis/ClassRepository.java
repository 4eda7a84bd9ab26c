package com.zalviren.analysis;

import com.zalviren.cover.commons.reflect.MethodIdentifier;

import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The classes of the code under test, read from their class files: their members, modifiers and
 * subtypes, and which of their methods the code calls. Class names are binary names such as
 * {@code com.example.Outer$Inner}.
 */
public interface ClassRepository {
  /**
   * @param className a class name
   * @return whether the class belongs to the code under test
   */
  boolean isIncluded(String className);

  /**
   * @param className a class of the repository
   * @return its constructors, in declaration order; none for a class outside the repository
   */
  List<MethodEntry> getConstructors(String className);

  /**
   * @param className a class of the repository
   * @return the signatures ({@link MethodIdentifier#getSignature()}) of its methods that other
   *     classes of the repository call
   */
  Set<String> getUsedSignatures(String className);

  /**
   * @param classFilter filter on class names
   * @return the methods and constructors that the accepted classes declare
   */
  List<MethodIdentifier> findMethods(Predicate<String> classFilter);

  /**
   * @param method a method of the repository
   * @return its modifiers ({@link java.lang.reflect.Modifier}) and synthetic flag; 0 if unknown
   */
  int getMethodModifiers(MethodIdentifier method);

  /**
   * @param method a method of the repository
   * @param packageName the package of the code that calls it
   * @return whether code in the package can call the method
   */
  boolean isAccessible(MethodIdentifier method, String packageName);

  /**
   * @param className a class of the repository
   * @return its modifiers ({@link java.lang.reflect.Modifier}, an interface's included), as its
   *     source declares them; 0 if unknown
   */
  int getClassModifiers(String className);

  /**
   * @param className a class or interface
   * @param packageName the package of the code that uses the implementation
   * @return the concrete classes of the repository that extend or implement it and that code in
   *     the package can use, by name
   */
  List<ClassEntry> findImplementations(String className, String packageName);
}
