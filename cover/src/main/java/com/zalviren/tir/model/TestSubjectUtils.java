package com.zalviren.tir.model;

import com.zalviren.tir.model.subject.types.TestSubject;

/** Texts about test subjects. */
public final class TestSubjectUtils {

  private TestSubjectUtils() {}

  /** The subject as messages and generated test files name it. */
  public static String describe(final TestSubject subject) {
    return subject.getName();
  }
}
