package com.zalviren.tir;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Objects;

/** A field of the test class, by type and name. */
public final class FieldReference {

  public final TypeModel type;
  public final String name;

  public FieldReference(final TypeModel type, final String name) {
    this.type = type;
    this.name = name;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof FieldReference && type.equals(((FieldReference) other).type)
        && name.equals(((FieldReference) other).name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, name);
  }

  @Override
  public String toString() {
    return type + " " + name;
  }
}
