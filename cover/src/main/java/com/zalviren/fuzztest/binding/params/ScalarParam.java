/*
 * A scalar parameter kind with no state beyond the base's type, required flag and index.
 */
package com.zalviren.fuzztest.binding.params;

import com.zalviren.tir.model.types.jvm.TypeFactory;

public final class ScalarParam extends Parameter {

  public ScalarParam(TypeFactory target, boolean required, int index) {
    super(target, required, index);
  }

}
