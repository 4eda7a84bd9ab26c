/*
 * Describes one mapped field by Java name, column name and type, and counts it as required unless
 * an implementation overrides the default.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface MappedField {
  String getFieldName();

  String getColumnName();

  Class<?> getType();

  default boolean isRequired() {
    return true;
  }
}
