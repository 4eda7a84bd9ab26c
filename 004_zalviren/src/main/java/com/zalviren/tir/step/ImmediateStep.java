package com.zalviren.tir.step;

import com.zalviren.tir.ConstantValue;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.LiteralStep;
import com.zalviren.tir.steps.StepType;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/** A constant value: a primitive, string, enum constant or null. */
public class ImmediateStep extends Step implements LiteralStep, ConstantStep {

  private final Object value;

  public ImmediateStep(final TypeInfo type, final @Nullable Object value) {
    super(type);
    this.value = value;
  }

  /** The value itself; an enum constant is resolved to the constant. */
  public final Object rawValue() {
    return value instanceof ConstantValue ? ((ConstantValue) value).getConstant() : value;
  }

  public final boolean isNull() {
    return value == null;
  }

  @Override
  public boolean isConstant() {
    return true;
  }

  @Override
  public boolean needsOrdering() {
    return false;
  }

  public Object value() {
    return value;
  }

  @Override
  public StepType kind() {
    return StepType.immediate;
  }

  @Override
  public Object accept(final StepVisitor visitor) {
    return visitor.visitImmediate(this);
  }
}
