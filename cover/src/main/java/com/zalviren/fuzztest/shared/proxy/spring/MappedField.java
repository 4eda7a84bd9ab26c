/*
 * Maps a field name to a column name and a type; fields are required by default.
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
