package com.zalviren.tir;

import java.util.Objects;

/** An enum constant given by its enum class and name, as test files hold them. */
public final class ConstantValue implements EnumConstant {

  private final String name;
  private final Class<?> enumType;

  public ConstantValue(final String name, final Class<?> enumType) {
    this.name = Objects.requireNonNull(name);
    this.enumType = Objects.requireNonNull(enumType);
  }

  @Override
  public String constantName() {
    return name;
  }

  @Override
  public String name() {
    return name;
  }

  /** The constant itself; fails if the enum has no constant of the name. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Enum<?> getConstant() {
    return Enum.valueOf((Class) enumType, name);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof ConstantValue && name.equals(((ConstantValue) other).name)
        && enumType.equals(((ConstantValue) other).enumType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, enumType);
  }

  @Override
  public String toString() {
    return enumType.getSimpleName() + "." + name;
  }
}
