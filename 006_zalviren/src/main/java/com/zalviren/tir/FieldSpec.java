package com.zalviren.tir;

import com.zalviren.tir.types.TypeInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A field that a test file declares on the test class; fields sort by name. */
public final class FieldSpec implements Comparable<FieldSpec> {

  private final TypeInfo type;
  private final String name;
  private final List<AnnotationSpec> annotations;

  public FieldSpec(final TypeInfo type, final String name, final List<AnnotationSpec> annotations) {
    this.type = type;
    this.name = name;
    this.annotations = Collections.unmodifiableList(new ArrayList<>(annotations));
  }

  public TypeInfo getType() {
    return type;
  }

  public String getName() {
    return name;
  }

  /** The name of the type in source form. */
  public String getTypeName() {
    return type.javaName();
  }

  public List<AnnotationSpec> getAnnotations() {
    return annotations;
  }

  @Override
  public int compareTo(final FieldSpec other) {
    return name.compareTo(other.name);
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof FieldSpec && name.equals(((FieldSpec) other).name)
        && type.equals(((FieldSpec) other).type);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, name);
  }

  @Override
  public String toString() {
    return getTypeName() + " " + name;
  }
}
