package com.zalviren.tir.code.mocks;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Objects;
import javax.annotation.Nullable;

/** A constant with its type, such as an argument a matcher accepts. */
public class TypedValue {

  private final TypeModel type;
  @Nullable private final Object constant;

  public TypedValue(final TypeModel type, @Nullable final Object constant) {
    this.type = type;
    this.constant = constant;
  }

  public TypeModel type() {
    return type;
  }

  /** The value; an {@link com.zalviren.tir.EnumConstant} for an enum constant. */
  @Nullable
  public Object constant() {
    return constant;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof TypedValue && type.equals(((TypedValue) other).type)
        && Objects.equals(constant, ((TypedValue) other).constant);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, constant);
  }

  @Override
  public String toString() {
    return constant + " : " + type;
  }
}
