/*
 * Describes a model-attribute parameter by its name and target type; it is always built as
 * required, and it defines value equality and a readable string form.
 */
package com.zalviren.fuzztest.binding.params;

import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.Objects;

public final class ModelAttributeParam extends Parameter {
  public final String name;

  public ModelAttributeParam(TypeFactory target, String name, int index) {
    super(target, true, index);
    this.name = name;
  }

  @Override
  public final boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ModelAttributeParam that = (ModelAttributeParam) o;
    // Equality and the hash ignore index and required, so the same name and type at two different
    // positions compare equal.
    return target.equals(that.target) && name.equals(that.name);
  }

  @Override
  public final String toString() {
    return "ModelAttribute(name='" + name + "') " + target;
  }

  @Override
  public final int hashCode() {
    return Objects.hash(target, name);
  }
}
