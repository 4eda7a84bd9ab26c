/*
 * Holds a query's text together with the language that text is written in.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface DataRepositoryQuery {
  String getQueryString();

  QueryLanguage getQueryLanguage();
}
