/*
 * Describes a stored entity by its mapped class, table name and mapped superclasses.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;

public interface PersistentEntity {
  MappedClass getInfo();

  String getTableName();

  List<MappedClass> getMappedSuperClasses();
}
