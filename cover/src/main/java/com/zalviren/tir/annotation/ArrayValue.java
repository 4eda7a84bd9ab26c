package com.zalviren.tir.annotation;

import com.zalviren.tir.AnnotationValue;

import java.util.List;

/** An array of values as an annotation parameter of a generated test. */
public class ArrayValue extends AnnotationValue.ArrayValue {

  public ArrayValue(final List<? extends AnnotationValue> values) {
    super(values);
  }
}
