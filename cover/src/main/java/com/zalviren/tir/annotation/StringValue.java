package com.zalviren.tir.annotation;

import com.zalviren.tir.AnnotationValue;

/** A string as an annotation parameter of a generated test. */
public class StringValue extends AnnotationValue.StringValue {

  public StringValue(final String value) {
    super(value);
  }
}
