/*
 * Pairs a repository method's reflective executable with the query details attached to it.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.reflect.Executable;

public interface DataRepositoryMethod {
  Executable getMethodType();

  DataRepositoryQuery getQueryInfo();
}
