package com.zalviren.tir.context;

import com.zalviren.tir.term.executable.Term;

import java.util.List;

/** Tells the types that stand for the type arguments of types, by class name. */
public interface TypeArgumentResolver {

  /** The names of the classes of the type arguments of the types, in order. */
  List<String> typeArgumentsOf(Term... types);
}
