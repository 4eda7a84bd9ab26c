package com.zalviren.cover.commons.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Collection of methods for inspecting reflection-related datastructures (e.g. Method Identifiers).
 */
public final class Methods {
  /**
   * Contains the string used in JBMC to separate the declaring class of a method from the method's name.
   */
  public static final String CLASS_TO_METHOD_SEPARATOR = ".";
  /**
   * Contains the JBMC-style method's name for the constructor method.
   */
  public static final String CONSTRUCTOR_NAME = "<init>";
  public static final String STATIC_INIT_NAME = "<clinit>";
  /**
   * The desciptor for the JBMC-style method with 0 parameters and no return value.
   */
  public static final String NOPARAM_VOID_DESC = "()V";

  private static final int PATTERN_NOT_PRESENT = -1;
  private static final char OS_INDEPENDENT_FILE_SEP = '/';
  private static final char PACKAGE_SEP = '.';
  private static final char SIGNATURE_SEP = ':';
  public static final String IDENTIFIER_LIST_SEPARATOR = ", ";
  /**
   * Non-instantiable.
   */
  private Methods() { }

  /**
   * Gets the fully qualified class name that a {@link MethodIdentifier} would be found in.
   * e.g. "java.util.AbstractList.get(I)Ljava/lang/Object;" -> java.util.AbstractList
   * @param fullyQualifiedMethodSignature The method signature in JVM form.
   * @return The String name of the class containing this method.
   */
  public static String getFullyQualifiedClassName(final String fullyQualifiedMethodSignature) {
    // With no '.' in the input the offset is -1 and substring throws. A JBMC-form input gives the
    // same class, since descriptors contain no dots: "a.B.get:(I)V" gives "a.B".
    final int offset = fullyQualifiedMethodSignature.lastIndexOf(PACKAGE_SEP);
    return fullyQualifiedMethodSignature.substring(0, offset);
  }

  /**
   * Gets the fully qualified top class name that a {@link MethodIdentifier} would be found in.
   * e.g. "java.util.AbstractList$Foo.get:(I)Ljava/lang/Object;" -> java.util.AbstractList
   * @param fullyQualifiedMethodSignature The method signature as in JBMC - the form should be as:
   *                                      package.Class.methodName:descriptor
   * @return The String name of the top class containing this method.
   */
  public static String getFullyQualifiedOuterClassName(final String fullyQualifiedMethodSignature) {
    // We first strip the descriptor
    final String fullyQualifiedName =
      fullyQualifiedMethodSignature.substring(0, fullyQualifiedMethodSignature.lastIndexOf(SIGNATURE_SEP));
    // Then we find the method name and strip that as well.
    final int simpleNameBegin = fullyQualifiedName.lastIndexOf(PACKAGE_SEP);
    final String fullyQualifiedInnerClassName = fullyQualifiedName.substring(0, simpleNameBegin);
    // We then cut everything from the first $ onwards.
    final int innerClassBegin = fullyQualifiedInnerClassName.indexOf('$');
    if (PATTERN_NOT_PRESENT == innerClassBegin) {
      return fullyQualifiedInnerClassName;
    }
    return fullyQualifiedInnerClassName.substring(0, innerClassBegin);
  }

  /**
   * Converts a {@link MethodIdentifier} signature to the top level source
   * file that contains it.
   *
   * @param fullyQualifiedMethodSignature The method signature as in JBMC - the form should be as:
   *                                      package.Class.methodName:descriptor
   * @return The java source file that would contain the definition of this method, in a OS-independent, relative manner.
   * @see #getFullyQualifiedOuterClassName(String)
   */
  public static Path getRelativeSourceFilePath(final String fullyQualifiedMethodSignature) {
    final String fullyQualifiedClassName = getFullyQualifiedOuterClassName(fullyQualifiedMethodSignature);
    // Always use / so the path string does not depend on the OS.
    final String path = fullyQualifiedClassName.replace(PACKAGE_SEP, OS_INDEPENDENT_FILE_SEP);
    // Example: "p.Outer$In.m:()V" gives the path "p/Outer.java".
    return Paths.get(path + ".java");
  }

  /**
   * Returns a method's name for display in the form ClassName.method.
   * @param methodIdentifier The method to retrieve the display name for
   * @return A name for the method to be shown to a user
   */
  public static String getDisplayMethodName(MethodIdentifier methodIdentifier) {
    final String simpleClassName = Utils.extractSimpleClassName(methodIdentifier.className);
    // Overloads display identically because no descriptor is included.
    return simpleClassName + CLASS_TO_METHOD_SEPARATOR + methodIdentifier.methodName;
  }

  /**
   * Returns a comma-separated list of the given method names for display.
   *
   * @param methodGroup The methods to display
   * @return A String of the methods' display names, separated by a comma.
   */
  public static String getDisplayMethodNames(MethodGroup methodGroup) {
    return methodGroup.getMethods().stream()
      .map(Methods::getDisplayMethodName)
      .collect(Collectors.joining(IDENTIFIER_LIST_SEPARATOR));
  }

  // Checks whether text starts with prefix followed by an upper-case letter, e.g. "getFoo" with "get".
  public static boolean identifierStartsWith(String text, String prefix) {
    // At least one character must follow the prefix. "get" against "get" is false, "getter" is
    // false, and "getFoo" is true. An empty prefix only tests whether the first character is
    // upper-case.
    if (text.length() < prefix.length() + 1) {
      return false;
    }

    if (text.startsWith(prefix)) {
      return Character.isUpperCase(text.charAt(prefix.length()));
    }

    return false;
  }

  public static boolean identifierStartsWithAnyOf(String text, String... prefixes) {
    // An empty prefix array always yields false.
    return Arrays.stream(prefixes).anyMatch(prefix -> identifierStartsWith(text, prefix));
  }

  /**
   * Browse a {@link Executable}'s interfaces and parents for an annotation declared on a parameter.
   *
   * @param executable     Method or constructor
   * @param parameterIndex Index of the interested parameter
   * @return List of all found annotations on the parameter (own annotations first, then those of the parents)
   */
  public static List<Annotation> allParameterAnnotations(Executable executable, int parameterIndex) {
    // The index must be valid for this executable, or the array access throws. The executable's
    // own annotations are added first, and the parents' annotations are appended after them.
    final List<Annotation> result = new ArrayList<>(Arrays.asList(executable.getParameterAnnotations()[parameterIndex]));
    // Annotations of the interfaces and the superclass are collected recursively as well.
    final List<Class<?>> classList = Stream.concat(ClassUtils.getInterfaces(executable.getDeclaringClass()).stream(), Stream.of(executable.getDeclaringClass().getSuperclass()))
      .filter(Objects::nonNull).collect(Collectors.toList());
    for (Class<?> interfaceClass : classList) {
      try {
        final Executable interfaceExecutable;
        if (executable instanceof Method) {
          // getDeclaredMethod sees only that parent's own declaration. For constructors,
          // getConstructor finds public ones only. The recursion then continues into that parent's
          // own parents.
          interfaceExecutable = interfaceClass.getDeclaredMethod(executable.getName(), executable.getParameterTypes());
        } else {
          interfaceExecutable = interfaceClass.getConstructor(executable.getParameterTypes());
        }
        result.addAll(allParameterAnnotations(interfaceExecutable, parameterIndex));
      } catch (NoSuchMethodException e) {
        continue; // This parent does not declare the method or constructor.
      }
    }
    return result;
  }

  /**
   * Collect every annotation defined on a parameter, sorted by annotation type name.
   *
   * <p>e.g. <code> foo ( @Annotation1 x, @Annotation2 y) => [@Annotation1] </code> for index 0.
   *
   * @param method         Method's instance
   * @param parameterIndex Index of the parameter to collect annotation on
   * @return Sorted annotation instances
   */
  public static List<Annotation> getParameterAnnotations(Method method, int parameterIndex) {
    // Sorting by annotation type name gives a stable order. Only this method's own annotations are
    // included, not those of parents.
    return Arrays.stream(method.getParameterAnnotations()[parameterIndex])
        .sorted(Comparator.comparing(annotation -> annotation.annotationType().getName()))
        .collect(Collectors.toList());
  }

  /**
   * Returns {@code true} if the modifier mask indicates that a member is synthetic.
   *
   * @param modifiers Modifiers of the member being checked.
   * @return {@code true} if the modifiers indicate a synthetic member,
   */
  public static boolean isSynthetic(int modifiers) {
    // 0x1000 is the JVM's ACC_SYNTHETIC flag
    return (modifiers & 0x1000) != 0;
  }
}
