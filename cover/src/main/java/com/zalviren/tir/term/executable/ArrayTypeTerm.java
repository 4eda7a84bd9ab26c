package com.zalviren.tir.term.executable;

import com.zalviren.tir.model.types.jvm.ArrayType;

import java.util.Objects;

/** An array type, such as {@code String[]} or {@code T[]}. */
public final class ArrayTypeTerm extends ConcreteTypeTerm implements ArrayType {

  private final Term componentType;

  ArrayTypeTerm(final Term componentType) {
    this.componentType = Objects.requireNonNull(componentType);
  }

  @Override
  public <R> R accept(final TypeTermVisitor<R> visitor) {
    return visitor.visitArrayTypeTerm(this);
  }

  @Override
  public Term getComponentType() {
    return componentType;
  }

  @Override
  public Term componentType() {
    return componentType;
  }

  /** The innermost component type, which is no array. */
  @Override
  public Term getElementType() {
    return componentType.isArray() ? ((ArrayTypeTerm) componentType).getElementType() : componentType;
  }

  @Override
  public Term getBaseType() {
    return getElementType();
  }

  /** The array class; an array of variables has the array class of their erasure. */
  @Override
  public Class<?> getTypeClass() {
    return arrayClass(erasureOf(componentType));
  }

  @Override
  public Term[] subterms() {
    return new Term[] {componentType};
  }

  @Override
  public boolean isArray() {
    return true;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof ArrayTypeTerm
        && componentType.equals(((ArrayTypeTerm) other).componentType);
  }

  @Override
  public int hashCode() {
    return 31 * componentType.hashCode() + 1;
  }

  @Override
  public String toString() {
    return componentType + "[]";
  }
}
