package com.zalviren.tir;

import com.zalviren.tir.types.model.core.TypeModel;

/** The resolver of a test without dependency injection: the test makes every object itself. */
public class DefaultTypeResolver implements TypeResolver {

  @Override
  public boolean resolves(final TypeModel type) {
    return false;
  }
}
