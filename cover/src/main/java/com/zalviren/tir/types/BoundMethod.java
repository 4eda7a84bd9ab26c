package com.zalviren.tir.types;

import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.model.core.TypeModel;

import java.lang.reflect.Executable;

/** A method bound to the type it is called on. Every executable term is one. */
public interface BoundMethod {

  /** The executable as a member of its declaring class with the given type arguments. */
  static ExecutableTerm of(final Executable executable, final TypeModel... typeArguments) {
    return ExecutableInvocation.of(executable, typeArguments);
  }

  String getName();

  java.lang.reflect.Executable getExecutable();

  Term[] getParameterTypes();

  Term getReturnType();
}
