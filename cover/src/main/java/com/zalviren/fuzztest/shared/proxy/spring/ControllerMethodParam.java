/*
 * Accessors for a controller parameter's name and its default value.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface ControllerMethodParam {
  String getName();

  String getDefaultValue();
}
