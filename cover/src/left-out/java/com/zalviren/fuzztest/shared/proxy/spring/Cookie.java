/*
 * Read-only view of a cookie: its name, value, secure and HTTP-only flags, and maximum age.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface Cookie {
  String name();

  String value();

  boolean isSecure();

  boolean isHttpOnly();

  int maxAge();
}
