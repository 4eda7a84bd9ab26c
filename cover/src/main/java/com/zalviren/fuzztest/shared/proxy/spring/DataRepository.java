/*
 * Describes a repository: its own type, its entity and id types, and its methods keyed by
 * Executable.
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
