package com.zalviren.fuzztest.binding.params;

import com.zalviren.tir.model.types.jvm.TypeFactory;

/**
 * Marks parameters bound by a value pattern; a missing value
 * defaults to the wildcard {@code *}.
 */
public final class WildcardParam extends Parameter {
  public final String value;

  public WildcardParam(String value, boolean required, TypeFactory target, int index) {
    super(target, required, index);
    // A null value becomes "*", so value is never null after construction.
    this.value = value == null ? "*" : value;
  }
}
