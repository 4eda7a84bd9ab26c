/*
 * Exposes a view as an untyped object that callers must interpret.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface MvcView {
  Object getView();
}
