/*
 * Describes a repository by its own type, its entity type and its entity id type, plus per-method
 * details keyed by reflective executable.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.reflect.Executable;
import java.util.Map;

public interface DataRepository {
  Class<?> getRepositoryType();

  Class<?> getEntityType();

  Class<?> getEntityIdType();

  Map<Executable, DataRepositoryMethod> getMethods();
}
