package com.zalviren.tir.steps.core.actions;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.tir.types.TypeInfo;

/** A parameter of a stubbed method, matched by its type. */
public class ArgumentSpec {

  public final Term type;

  public ArgumentSpec(final TypeInfo type) {
    this.type = (Term) type;
  }

  @Override
  public String toString() {
    return "any(" + type + ")";
  }
}
