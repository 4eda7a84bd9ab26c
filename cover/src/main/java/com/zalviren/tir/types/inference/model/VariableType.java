package com.zalviren.tir.types.inference.model;

import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.types.inference.InferenceVariable;

/** The type an inference variable stands for, to constrain. */
public class VariableType extends VariableTypeTerm {

  public VariableType(final InferenceVariable variable) {
    super(variable);
  }
}
