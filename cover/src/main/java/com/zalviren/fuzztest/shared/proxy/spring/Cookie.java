/*
 * Read-only view of a cookie's name, value, flags and max age.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface Cookie {
  String name();

  String value();

  boolean isSecure();

  boolean isHttpOnly();

  int maxAge();
  
}
