package com.zalviren.tir;

import java.util.function.Predicate;

/** The ways to pick tests among others. */
public final class Selectors {

  private Selectors() {
  }

  /** Picks every test. */
  public static Predicate<TestCase> defaultSelector() {
    return test -> true;
  }
}
