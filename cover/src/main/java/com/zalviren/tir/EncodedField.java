package com.zalviren.tir;

import com.zalviren.tir.types.model.core.TypeModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A field the test class declares, with its annotations; fields sort by name. */
public final class EncodedField implements Comparable<EncodedField> {

  private final TypeModel fieldType;
  private final String name;
  private final List<AnnotationSpec> annotations;

  public EncodedField(final TypeModel fieldType, final String name,
      final List<AnnotationSpec> annotations) {
    this.fieldType = fieldType;
    this.name = name;
    this.annotations = Collections.unmodifiableList(new ArrayList<>(annotations));
  }

  public TypeModel fieldType() {
    return fieldType;
  }

  public String name() {
    return name;
  }

  public List<AnnotationSpec> annotations() {
    return annotations;
  }

  @Override
  public int compareTo(final EncodedField other) {
    return name.compareTo(other.name);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof EncodedField && name.equals(((EncodedField) other).name)
        && fieldType.equals(((EncodedField) other).fieldType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(fieldType, name);
  }

  @Override
  public String toString() {
    return fieldType + " " + name;
  }
}
