package com.zalviren.tir.model.code.members;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Executable;

/** A method or constructor as a member of a type, as parameter specs and test names see it. */
public interface ExecutableMember {

  Executable getExecutable();

  Term[] getParameterTypes();

  /** The type the executable is a member of. */
  ClassTypeTerm getDeclaringType();

  /** Same as {@link #getDeclaringType()}. */
  ClassTypeTerm declaringType();

  /** The name and descriptor of the method with its class. */
  MethodIdentifier methodHandle();
}
