package com.zalviren.tir.model.jvm.reflect;

import com.zalviren.tir.model.types.jvm.TypeFactory;

/** A type made of a class. */
public interface ClassTypeFactory extends TypeFactory {
}
