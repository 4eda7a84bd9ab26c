package com.zalviren.tir.model.code.members;

import com.zalviren.tir.types.model.core.TypeModel;

/** A class type by its class. */
public interface ClassReference extends TypeModel {

  Class<?> getJavaClass();
}
