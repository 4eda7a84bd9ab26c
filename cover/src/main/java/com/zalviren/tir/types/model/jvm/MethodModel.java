package com.zalviren.tir.types.model.jvm;

import com.zalviren.cover.commons.reflect.MemberSignature;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.jvm.model.MethodSignature;

import java.lang.reflect.Executable;

/** A method of a type, as the source writer sees it. Every executable term is one. */
public interface MethodModel {

  static MethodModel of(final ExecutableTerm method) {
    return method;
  }

  String name();

  String getName();

  boolean isConstructor();

  MethodSignature signature();

  Term[] formalParameters();

  Term[] parameterTypes();

  ClassTypeTerm declaringType();

  ClassTypeTerm ownerType();

  ClassTypeTerm getOwnerType();

  Executable javaMethod();

  MemberSignature getSignature();
}
