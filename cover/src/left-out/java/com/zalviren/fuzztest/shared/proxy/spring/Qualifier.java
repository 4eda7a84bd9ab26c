/*
 * Exposes the single string value of a qualifier.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface Qualifier {
  String value();
}
