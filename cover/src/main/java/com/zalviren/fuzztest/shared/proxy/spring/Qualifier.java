/*
 * Single accessor returning a qualifier's string value.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface Qualifier {

  String value();
}
