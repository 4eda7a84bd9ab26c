package com.zalviren.tir.steps;

import com.zalviren.tir.ConstantValue;
import com.zalviren.tir.StepVisitor;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeInfo;

import javax.annotation.Nullable;

/** A value given as it is: a primitive, string, enum constant or null. */
public class ValueStep extends Step {

  private final Object value;

  public ValueStep(final TypeInfo type, final @Nullable Object value) {
    super(type);
    // An enum constant is held by name, as the source writer reads it (EnumConstant).
    this.value = value instanceof Enum<?>
        ? new ConstantValue(((Enum<?>) value).name(), ((Enum<?>) value).getDeclaringClass()) : value;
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
