/*
 * Contract for a method parameter's name and its default value string.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface ControllerMethodParam {
  String getName();

  String getDefaultValue();
}
