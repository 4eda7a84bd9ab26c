package com.zalviren.tir.steps.statements.arguments;

import com.zalviren.tir.steps.core.actions.ArgumentSpec;
import com.zalviren.tir.types.TypeInfo;

/** A parameter of a stubbed method that any value of its type matches. */
public class TypedArgument extends ArgumentSpec {

  public TypedArgument(final TypeInfo type) {
    super(type);
  }
}
