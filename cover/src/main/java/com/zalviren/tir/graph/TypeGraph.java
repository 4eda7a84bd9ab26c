package com.zalviren.tir.graph;

import com.zalviren.tir.context.TypeArgumentResolver;
import com.zalviren.tir.term.executable.Term;

import java.util.ArrayList;
import java.util.List;

/** The types of a generation, as their arguments give the types the test refers to. */
public class TypeGraph implements TypeArgumentResolver {

  /** The classes of the type arguments of the types, each argument's own arguments after it. */
  @Override
  public List<String> typeArgumentsOf(final Term... types) {
    final List<String> names = new ArrayList<>();
    for (final Term type : types) {
      for (final Term argument : type.getTypeArguments()) {
        argument.findJavaClass().ifPresent(cls -> names.add(cls.getName()));
        names.addAll(typeArgumentsOf(argument));
      }
    }
    return names;
  }
}
