package com.zalviren.tir.terms.model.nodes;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.type.term.model.MethodInstance;
import com.zalviren.tir.types.model.core.TypeModel;

import com.zalviren.cover.commons.reflect.ExecutableReference;

import java.lang.reflect.Executable;
import java.util.List;

/** A method or constructor as a step calls it. Every executable term is one. */
public interface MethodTerm {

  Executable executable();

  String name();

  /** The type arguments of a generic method. */
  List<TypeModel> typeArguments();

  MethodInstance instance();

  ClassTypeTerm declaringType();

  /** The JVM method descriptor, such as {@code (I)Ljava/lang/String;}. */
  String descriptor();

  Term returnType();

  /** The name of the class that declares the executable. */
  String getOwnerName();

  /** The type the executable returns; its class for a constructor. */
  Term getReturnType();

  /** The types of the parameters, in order. */
  Term[] getParameterTypes();

  /** The names of the parameters where the class file has them; null otherwise. */
  List<String> getParameterNames();

  /** An instance method named {@code set...} with one parameter. */
  boolean isSetter();

  /**
   * An instance method named {@code get...} or, returning {@code boolean}, {@code is...}, without
   * parameters and not returning {@code void}.
   */
  default boolean isGetter() {
    final Executable executable = executable();
    if (!(executable instanceof java.lang.reflect.Method)
        || java.lang.reflect.Modifier.isStatic(executable.getModifiers())
        || executable.getParameterCount() != 0) {
      return false;
    }
    final Class<?> returned = ((java.lang.reflect.Method) executable).getReturnType();
    final String name = executable.getName();
    return returned != void.class && (name.startsWith("get") && name.length() > 3
        || returned == boolean.class && name.startsWith("is") && name.length() > 2);
  }

  /** The reference to the executable by its class, name and descriptor. */
  default ExecutableReference getExecutableReference() {
    return ExecutableReference.of(executable());
  }
}
