package com.zalviren.tir.model.code.ast;

import com.zalviren.tir.term.executable.VariableTypeTerm;

import java.lang.reflect.TypeVariable;

/** A type variable of the code under test, as a type of the model. */
public class TirTypeVariable extends VariableTypeTerm {

  public TirTypeVariable(final TypeVariable<?> variable) {
    super(variable);
  }
}
