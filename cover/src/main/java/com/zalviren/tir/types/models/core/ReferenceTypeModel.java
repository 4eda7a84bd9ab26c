package com.zalviren.tir.types.models.core;

import com.zalviren.tir.model.types.jvm.ClassType;

/** A reference type model: a class type. Every class type term is one. */
public interface ReferenceTypeModel extends ClassType {
}
