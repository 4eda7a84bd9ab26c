/*
 * Immutable wrapper around one regular-expression string supplied at construction.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public class ValidationPattern {
  private final String regexp;

  public ValidationPattern(String regexp) {
    this.regexp = regexp;
  }

  public String getRegexp() {
    return this.regexp;
  }
}
