package com.zalviren.tir.type.model.java;

import com.zalviren.tir.types.model.core.TypeModel;

/** A type of a Java class. */
public interface JavaClassType extends TypeModel {

  Class<?> getJavaClass();
}
