package com.zalviren.cover.commons.reflect;

import java.lang.annotation.Annotation;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class MethodUtils
{

  private MethodUtils() {}

  /**
   * Formats a method qualified with the simple name of the class/interface declaring the method, e.g., {@code
   * Set.addAll}.
   */
  public static String qualifiedName(com.zalviren.cover.commons.reflect.MethodIdentifier method)
  {
    final String classNameSimple = TypeNames.simpleName(method.getClassName());
    return classNameSimple + '.' + method.getMethodName();
  }

  public static String joinQualifiedNames(final MethodGroup group)
  {
    return group.getMethods().stream()
        .map(com.zalviren.cover.commons.reflect.MethodUtils::qualifiedName)
        .collect(Collectors.joining(", "));
  }

  /**
   * Returns if the given name starts with one of the given prefixes, followed by an upper-case character. For
   * example, {@code startsWithPrefixWord("asStringList", "as"}) returns {@code true}
   * but {@code startsWithPrefixWord("asset", "as"}) and {@code startsWithPrefixWord("", "")} return {@code false}.
   */
  public static boolean startsWithPrefixWord(String name, String... prefixes)
  {
    return Arrays.stream(prefixes).anyMatch(prefix -> isPrefixedWith(prefix, name));
  }

  private static boolean isPrefixedWith(String prefix, String name)
  {
    // Ensures a character follows the prefix, so charAt below is in range; for "as" and
    // "asStringList" it reads index 2, 'S'.
    if (name.length() < prefix.length() + 1)
    {
      return false;
    }
    if (!name.startsWith(prefix))
    {
      return false;
    }
    // With an empty prefix, any name starting with an upper-case letter matches.
    return Character.isUpperCase(name.charAt(prefix.length()));
  }

  /**
   * Returns a {@link List} of annotations that have been inherited for the parameter at the specified index from
   * the given executable's interfaces and superclass.
   */
  public static List<Annotation> getParameterAnnotationsInherited(
      final Executable executable, final int index)
  {
    // Throws ArrayIndexOutOfBoundsException when index is not a valid parameter position.
    final List<Annotation> annotations =
        new ArrayList<>(Arrays.asList(executable.getParameterAnnotations()[index]));

    final List<Class<?>> interfaces =
        ClassUtils.getInterfaces(executable.getDeclaringClass());

    // Searches interfaces in sorted order, then the superclass; a null superclass is skipped.
    Stream.concat(interfaces.stream(), Stream.of(executable.getDeclaringClass().getSuperclass()))
        .filter(Objects::nonNull)
        .collect(Collectors.toList())
        .forEach(
            (Class<?> anInterface) ->
            {
              try
              {
                Executable declaredMethod;
                if (executable instanceof Method)
                {
                  declaredMethod =
                      anInterface.getDeclaredMethod(executable.getName(), executable.getParameterTypes());
                }
                else
                {
                  // Constructors are looked up only among public ones of the supertype.
                  declaredMethod = anInterface.getConstructor(executable.getParameterTypes());
                }
                // Recurses up the hierarchy; an annotation reachable by several paths is added
                // more than once.
                annotations.addAll(getParameterAnnotationsInherited(declaredMethod, index));
              }
              catch (NoSuchMethodException ignore)
              {
              }
            });
    return annotations;
  }

  /**
   * Checks if the member is synthetic by checking the synthetic bit of the given {@code modifiers}.
   *
   * @see java.lang.reflect.Member#isSynthetic()
   */
  public static boolean isSynthetic(final int modifiers)
  {
    // 0x1000 is the synthetic access flag; all other bits are ignored.
    if ((modifiers & 0x1000) != 0)
    {
      return true;
    }
    return false;
  }

  private static String annotationTypeName(final Annotation annotation)
  {
    return annotation.annotationType().getName();
  }
}
