/*
 * Exposes the model entries as an insertion-ordered map from name to value.
 */
package com.zalviren.fuzztest.shared.proxy.spring;

import java.util.LinkedHashMap;

public interface MvcModel {
  LinkedHashMap<String, Object> getModelMap();
}
