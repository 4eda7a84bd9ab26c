/*
 * Exposes model entries as a LinkedHashMap keyed by name.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.LinkedHashMap;

public interface MvcModel {
  LinkedHashMap<String, Object> getModelMap();
}
