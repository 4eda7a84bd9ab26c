package com.zalviren.tir;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.Objects;
import javax.annotation.Nullable;

/** A field of the test class that holds a test double, with the bean name it stands for. */
public class FieldAttribute {

  public final TypeModel type;
  @Nullable public final String beanName;

  public FieldAttribute(final TypeModel type, @Nullable final String beanName) {
    this.type = type;
    this.beanName = beanName;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof FieldAttribute && type.equals(((FieldAttribute) other).type)
        && Objects.equals(beanName, ((FieldAttribute) other).beanName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, beanName);
  }

  @Override
  public String toString() {
    return type + (beanName == null ? "" : " " + beanName);
  }
}
