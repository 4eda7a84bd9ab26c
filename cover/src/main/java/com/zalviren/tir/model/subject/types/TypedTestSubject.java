package com.zalviren.tir.model.subject.types;

import com.zalviren.tir.types.JavaType;

/** A test subject that is a type of the code under test. */
public interface TypedTestSubject extends TestSubject {

  /** The type under test. */
  JavaType getTargetType();
}
