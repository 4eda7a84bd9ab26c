/*
 * Describes a cookie binding with a name, value, required flag and default value.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface CookieValue {
  String name();

  String value();

  boolean required();

  String defaultValue();
}
