package com.zalviren.fuzztest.binding.params;

import com.zalviren.fuzztest.shared.proxy.spring.MappedClass;
import com.zalviren.tir.types.model.elements.ObjectType;

/**
 * Representation for a parameter bound to a mapped class under a key.
 */

public final class ObjectParam extends Parameter {

  public final MappedClass mappedClass;

  public final String key;

  /**
   * The target is narrowed to ObjectType; key names where mappedClass is bound.
   */
  public ObjectParam(
      MappedClass mappedClass, String key,
                     ObjectType target, boolean required, int index) {
    super(target, required, index);
    this.mappedClass = mappedClass;
    this.key = key;
  }

}
