/*
 * Describes an entity's mapped class, its table name and its mapped superclasses.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.List;

public interface PersistentEntity {

  MappedClass getInfo();

  String getTableName();

  List<MappedClass> getMappedSuperClasses();
}
