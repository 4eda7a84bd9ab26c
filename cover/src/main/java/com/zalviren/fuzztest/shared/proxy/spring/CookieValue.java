/*
 * Accessors for a cookie binding's name, value, required flag and default.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface CookieValue {

  String name();

  String value();

  boolean required();

  String defaultValue();
}
