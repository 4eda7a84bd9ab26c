/*
 * Base for the parameter binding classes, holding the final target type, required flag and index
 * that subclasses pass to its single constructor.
 */
package com.zalviren.fuzztest.binding.params;

import com.zalviren.tir.model.types.jvm.TypeFactory;

public abstract class Parameter {
  public final TypeFactory target;

  public final boolean required;

  public final int index;

  public Parameter(TypeFactory target, boolean required, int index) {
    this.target = target;
    this.required = required;
    this.index = index;
  }
}
