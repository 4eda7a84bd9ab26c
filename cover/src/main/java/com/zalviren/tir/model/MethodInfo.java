package com.zalviren.tir.model;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Executable;

/** A method or constructor as the rules find it. Every executable term is one. */
public interface MethodInfo {

  /** The method of its declaring class, as a member of the given class. */
  static ExecutableTerm fromReflection(final Class<?> owner, final Executable executable) {
    return ExecutableInvocation.of(executable, Term.of(owner));
  }

  String getName();

  /** The JVM descriptor, such as {@code ()V}. */
  String getDescriptor();

  /** The name and descriptor of the method with its class. */
  MethodIdentifier getId();

  ClassTypeTerm getOwner();

  /** Same as {@link #getOwner()}. */
  ClassTypeTerm getDeclaringClass();

  Term getReturnType();

  Term[] getParameterTypes();

  /** The reflected method or constructor. */
  java.lang.reflect.Executable getExecutable();

  /** Whether the method is static. */
  boolean isStatic();
}
