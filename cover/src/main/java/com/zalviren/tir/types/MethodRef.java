package com.zalviren.tir.types;

import com.zalviren.cover.commons.reflect.MemberSignature;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.term.executable.Term;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** A reference to the method a step calls. Every executable term is one. */
public interface MethodRef {

  /** The method on its declaring class, with raw type arguments. */
  static MethodRef of(final Method method) {
    return ClassTypeTerm.of(method.getDeclaringClass()).buildRaw()
        .forExecutable(method).withDefaultArgs();
  }

  /** Same as {@link #of(Method)}. */
  static MethodRef fromMethod(final Method method) {
    return of(method);
  }

  /**
   * The method on the given owner type, which declares or inherits it, with the method's own type
   * arguments; none leaves them to their defaults.
   */
  static MethodRef of(final TypeInfo owner, final Method method, final TypeInfo... typeArguments) {
    final ExecutableTerm.Builder builder = ((ClassTypeTerm) owner).findSupertype(method.getDeclaringClass())
        .orElseThrow(() -> new IllegalArgumentException(method + " is no member of " + owner))
        .forExecutable(method);
    return typeArguments.length == 0
        ? builder.withDefaultArgs()
        : builder.withArgList(Arrays.stream(typeArguments).map(Term.class::cast).collect(Collectors.toList()));
  }

  /** Same as {@link #of(TypeInfo, Method, TypeInfo...)}, on the raw type of the class. */
  static MethodRef of(final Class<?> owner, final Method method, final TypeInfo... typeArguments) {
    return of(TypeInfo.raw(owner), method, typeArguments);
  }

  String getName();

  String name();

  String getMethodName();

  String getDescriptor();

  MemberSignature getSignature();

  Executable getMethod();

  Executable reflected();

  ClassTypeTerm getOwner();

  ClassTypeTerm getDeclaringType();

  ClassTypeTerm declaringType();

  String getOwnerName();

  String getClassName();

  Term[] getParameterTypes();

  List<String> getParameterNames();

  Term getReturnType();

  boolean isConstructor();

  boolean isStatic();

  /** Whether the method has a body: not abstract. */
  boolean isConcrete();

  /** The same method as a member of the given subtype of its declaring type. */
  ExecutableTerm resolve(TypeInfo owner);
}
