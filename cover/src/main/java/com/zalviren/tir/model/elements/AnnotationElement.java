package com.zalviren.tir.model.elements;

import com.zalviren.tir.types.model.reference.TypeReference;

import java.util.Arrays;

/** An element that names classes, such as the class values of an annotation parameter. */
public class AnnotationElement {

  private final TypeReference[] classValues;

  public AnnotationElement(final TypeReference[] classValues) {
    this.classValues = classValues.clone();
  }

  /** The classes the element names, in order. */
  public TypeReference[] getClassValues() {
    return classValues.clone();
  }

  @Override
  public String toString() {
    return Arrays.toString(classValues);
  }
}
