/*
 * Immutable holder of a regular expression string, exposed through getRegexp.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public class ValidationPattern {

  private final String regexp;

  public ValidationPattern(String regexp) {
    this.regexp = regexp;
  }

  public String getRegexp() {
    return regexp;
  }

}
