package com.zalviren.tir.types.model.elements;

import com.zalviren.tir.model.types.jvm.TypeFactory;

/** The type of an object. */
public interface ObjectType extends TypeFactory {
}
