/*
 * Classifies query text as SQL, as derived from a method name, or as unknown.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public enum QueryLanguage {
  UNKNOWN,
  SQL,
  SPRING_METHOD_NAME;
}
