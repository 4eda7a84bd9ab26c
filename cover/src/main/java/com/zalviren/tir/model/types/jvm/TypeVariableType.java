package com.zalviren.tir.model.types.jvm;

import com.zalviren.tir.term.executable.VariableTypeTerm;

import java.lang.reflect.TypeVariable;

/** The type a type variable stands for. */
public class TypeVariableType extends VariableTypeTerm {

  public TypeVariableType(final TypeVariable<?> variable) {
    super(variable);
  }
}
