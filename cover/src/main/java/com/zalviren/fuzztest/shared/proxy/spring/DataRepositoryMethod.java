/*
 * Pairs an Executable with the query information it carries.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.lang.reflect.Executable;

public interface DataRepositoryMethod {
  Executable getMethodType();
  DataRepositoryQuery getQueryInfo();
}
