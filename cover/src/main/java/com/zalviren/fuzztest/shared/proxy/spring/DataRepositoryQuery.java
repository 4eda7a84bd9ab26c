/*
 * Gives a query's text and the QueryLanguage it is written in.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface DataRepositoryQuery {
  String getQueryString();

  QueryLanguage getQueryLanguage();
}
