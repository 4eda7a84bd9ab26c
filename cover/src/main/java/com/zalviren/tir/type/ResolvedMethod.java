package com.zalviren.tir.type;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Executable;
import java.util.Arrays;

/** A method resolved against the type that owns it. Every executable term is one. */
public interface ResolvedMethod {

  /** The executable resolved against the owner type, with the given type arguments. */
  static ResolvedMethod of(final TypeModel owner, final Executable method,
      final TypeArgument... typeArguments) {
    final ClassTypeTerm ownerType = (ClassTypeTerm) owner;
    final ClassTypeTerm declaring = ownerType.findSupertype(method.getDeclaringClass())
        .orElseThrow(() -> new IllegalArgumentException(method + " is no member of " + owner));
    return declaring.forExecutable(method)
        .withArgList(Arrays.stream(typeArguments).map(Term.class::cast)
            .collect(java.util.stream.Collectors.toList()));
  }

  boolean isConstructor();

  Executable method();

  ClassTypeTerm owner();

  Term[] parameters();
}
