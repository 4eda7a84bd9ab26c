package com.zalviren.tir.model.types.runtime;

import com.zalviren.tir.term.executable.ExecutableTerm;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.stream.Collectors;

/** Descriptions of the members of types, for comments and names. */
public final class TypeModels {

  private TypeModels() {
  }

  /** The method as a signature in source form, such as {@code List.add(Object)}. */
  public static String describe(final ExecutableTerm method) {
    final Executable executable = method.getExecutable();
    final String name = method.isConstructor()
        ? executable.getDeclaringClass().getSimpleName()
        : executable.getDeclaringClass().getSimpleName() + "." + executable.getName();
    return Arrays.stream(executable.getParameterTypes()).map(Class::getSimpleName)
        .collect(Collectors.joining(", ", name + "(", ")"));
  }
}
