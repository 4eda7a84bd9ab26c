package com.zalviren.tir.model;

import com.zalviren.tir.types.model.core.TypeModel;

/** A type by its class. Every type term is one. */
public interface ClassDescriptor extends TypeModel, com.zalviren.tir.types.model.reference.TypeReference {

  Class<?> toClass();
}
