package com.zalviren.tir.step;

import com.zalviren.tir.steps.LiteralStep;
import com.zalviren.tir.steps.ValueStep;
import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/** A constant value: a primitive, string, enum constant or null. */
public class ImmediateStep extends ValueStep implements LiteralStep, ConstantStep {

  public ImmediateStep(final TypeInfo type, final @Nullable Object value) {
    super(type, value);
  }
}
