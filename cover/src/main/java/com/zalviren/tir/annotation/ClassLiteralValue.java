package com.zalviren.tir.annotation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.tir.AnnotationValue;

/** A class literal as an annotation parameter of a generated test. */
public class ClassLiteralValue extends AnnotationValue.ClassValue {

  public ClassLiteralValue(final ClassName value) {
    super(value);
  }
}
