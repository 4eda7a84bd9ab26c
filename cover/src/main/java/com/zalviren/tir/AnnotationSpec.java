package com.zalviren.tir;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** An annotation a generated test carries: its kind and its parameters by name. */
public class AnnotationSpec {

  private final TestAttribute attribute;
  private final Map<String, Object> values;

  public AnnotationSpec(final TestAttribute attribute, final Map<String, ?> values) {
    this.attribute = attribute;
    this.values = Collections.unmodifiableMap(new TreeMap<>(values));
  }

  /** The annotation with its single parameter, {@code value}. */
  public AnnotationSpec(final TestAttribute attribute, final AnnotationValue value) {
    this(attribute, Collections.singletonMap("value", value));
  }

  /** The annotation without parameters. */
  public AnnotationSpec(final TestAttribute attribute) {
    this(attribute, Collections.emptyMap());
  }

  public TestAttribute attribute() {
    return attribute;
  }

  public TestAttribute getType() {
    return attribute;
  }

  public Map<String, Object> getValues() {
    return values;
  }

  /** The kind of the annotation, where it is one of the kinds the writers know. */
  public TestAttribute getKind() {
    return attribute;
  }

  @Override
  public boolean equals(final Object other) {
    return other instanceof AnnotationSpec && attribute.equals(((AnnotationSpec) other).attribute)
        && values.equals(((AnnotationSpec) other).values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(attribute, values);
  }

  @Override
  public String toString() {
    return "@" + attribute + (values.isEmpty() ? "" : values.toString());
  }
}
