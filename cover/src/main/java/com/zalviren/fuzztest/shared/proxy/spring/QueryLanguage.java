/*
 * Kinds of query text: unknown, SQL, or derived from a method name.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public enum QueryLanguage {
  UNKNOWN, SQL, SPRING_METHOD_NAME
}
