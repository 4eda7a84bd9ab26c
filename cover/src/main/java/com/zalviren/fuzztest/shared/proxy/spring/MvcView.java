/*
 * Exposes a view as an untyped Object with a single accessor.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

public interface MvcView {
  Object getView();
}
