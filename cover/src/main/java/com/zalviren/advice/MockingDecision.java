package com.zalviren.advice;

/** What advice says about mocking a class in the tests of a method. */
public enum MockingDecision {
  MOCKING_ALLOWED,
  MOCKING_FORBIDDEN,
  MOCKING_REQUIRED,
  MOCKING_RECOMMENDED,
}
