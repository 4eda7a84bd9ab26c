package com.zalviren.tir.model;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.JavaType;

import java.lang.reflect.Method;
import java.util.Arrays;

/** Methods as the test model's executables. */
public final class MethodRefs {

  private MethodRefs() {
  }

  /**
   * The method as a member of its declaring class, with the given type arguments of that class,
   * or its type parameters' defaults where none are given.
   */
  public static ExecutableTerm of(final Method method, final JavaType[] typeArguments) {
    return ClassTypeTerm.of(method.getDeclaringClass()).build()
        .forExecutable(method)
        .withArgsOrDefaults(Arrays.stream(typeArguments).map(Term.class::cast).toArray(Term[]::new));
  }
}
