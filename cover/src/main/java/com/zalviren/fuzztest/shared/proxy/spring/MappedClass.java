/*
 * Pairs a class with the list of its mapped fields.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;

public interface MappedClass {
  Class<?> getType();
  List<MappedField> getMappedFields();
}
