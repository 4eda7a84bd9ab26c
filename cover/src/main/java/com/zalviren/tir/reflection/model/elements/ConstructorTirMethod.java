package com.zalviren.tir.reflection.model.elements;

import com.zalviren.tir.types.model.core.TypeModel;

/** The class type whose constructor is called. */
public interface ConstructorTirMethod extends TypeModel {

  Class<?> getJavaClass();
}
