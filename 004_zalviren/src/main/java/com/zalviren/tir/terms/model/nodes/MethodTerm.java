package com.zalviren.tir.terms.model.nodes;

import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.type.term.model.MethodInstance;
import com.zalviren.tir.types.model.core.TypeModel;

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
}
