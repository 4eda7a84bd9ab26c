package com.zalviren.tir.model.subject.types;

/** What a test is written for: a class under test, a test class being built, ... */
public interface TestSubject {

  /** The name the subject is known by in messages and test names. */
  String getName();

  /** The package that the test class of the subject is written in. */
  String getPackageName();
}
