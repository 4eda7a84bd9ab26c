package com.zalviren.tir.types.resolution;

import com.zalviren.tir.TypeContext;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.type.TypeArgument;
import com.zalviren.tir.types.model.core.TypeModel;
import com.zalviren.tir.types.model.member.MethodReference;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
   * The method of the owner that the executable declares, called with the type arguments; the
   * executable's parameter classes pick it among the overloads.
   */
  public MethodReference resolveMethod(final ClassTypeTerm owner, final Executable executable,
      final TypeArgument[] typeArguments) {
    final List<TypeModel> arguments = new ArrayList<>();
    for (final TypeArgument argument : typeArguments) {
      arguments.add((Term) argument);
    }
    return MethodReference.of(owner, executable.getName(), arguments,
        Arrays.asList(executable.getParameterTypes()));
  }
}
