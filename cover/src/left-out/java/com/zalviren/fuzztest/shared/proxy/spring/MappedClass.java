/*
 * Links a Java type to the list of fields mapped for it.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;

public interface MappedClass {
  Class<?> getType();

  List<MappedField> getMappedFields();
}
