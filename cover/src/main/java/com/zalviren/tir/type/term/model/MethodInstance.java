package com.zalviren.tir.type.term.model;

import com.zalviren.tir.type.TypeArgument;

import java.lang.reflect.Executable;
import java.util.List;

/** A method with the type arguments it is called with. Every executable term is one. */
public interface MethodInstance {

  Executable resolvedExecutable();

  List<TypeArgument> typeArgumentList();
}
