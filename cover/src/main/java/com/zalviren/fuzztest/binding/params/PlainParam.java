/*
 * A parameter kind that adds nothing to the base and carries only the target type, required flag
 * and index.
 */
package com.zalviren.fuzztest.binding.params;

import com.zalviren.tir.model.types.jvm.TypeFactory;

/**
 * Just a plain old parameter.
 */
public final class PlainParam extends Parameter {
  public PlainParam(TypeFactory target, boolean required, int index) {
    super(target, required, index);
  }
}
