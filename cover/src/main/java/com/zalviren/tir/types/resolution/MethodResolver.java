package com.zalviren.tir.types.resolution;

import com.zalviren.tir.TypeContext;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.type.TypeArgument;

import java.lang.reflect.Executable;
import java.util.Arrays;
import java.util.Objects;

/** Finds the types and methods that tests of a class loader's code call. */
public class MethodResolver {

  private final TypeContext typeContext;

  public MethodResolver(final TypeContext typeContext) {
    this.typeContext = Objects.requireNonNull(typeContext, "typeContext");
  }

  public TypeContext getTypeContext() {
    return typeContext;
  }

  /** The type of the class, with its own type variables as type arguments. */
  public ClassTypeTerm resolveClass(final Class<?> type) {
    return ClassTypeTerm.of(type).buildWithVariables(false);
  }

  /**
   * The executable as a member of the owner, with the given type arguments, or its type
   * parameters' defaults where none are given.
   */
  public ExecutableTerm resolveMethod(final ClassTypeTerm owner, final Executable executable,
      final TypeArgument[] typeArguments) {
    return owner.forExecutable(executable).withArgsOrDefaults(
        Arrays.stream(typeArguments).map(Term.class::cast).toArray(Term[]::new));
  }
}
