package com.zalviren.tir;

import java.util.Map;

/** An annotation of a generated test, with its parameter values. */
public interface TestAnnotation {

  TestAttribute getAttribute();

  Map<String, AnnotationValue> getValues();
}
