package com.zalviren.tir.model.types.jvm;

import com.zalviren.tir.types.model.core.TypeModel;

/** A class type by its class. */
public interface TirClassRef extends TypeModel {

  Class<?> getRawClass();
}
