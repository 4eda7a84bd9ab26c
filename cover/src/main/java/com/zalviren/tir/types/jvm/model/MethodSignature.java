package com.zalviren.tir.types.jvm.model;

import com.zalviren.tir.model.type.ref.TypeRef;
import com.zalviren.tir.term.executable.ExecutableTerm;

import java.lang.reflect.Executable;
import java.util.stream.Stream;

/** The signature of a called method. Every executable term is one. */
public interface MethodSignature {

  Executable getMethod();

  String getName();

  /** Whether the argument at the index may be left out: the varargs parameter. */
  boolean isOptionalArgument(int index);

  TypeRef[] parameterRefs();

  /**
   * The methods of the same name on the type (the declaring type if null) that could be called
   * instead: same parameter count, or any count if arguments are not checked.
   */
  Stream<ExecutableTerm> overloadsFor(TypeRef type, boolean checkArguments);
}
