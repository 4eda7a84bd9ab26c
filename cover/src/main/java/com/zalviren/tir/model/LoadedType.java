package com.zalviren.tir.model;

import com.zalviren.tir.types.model.core.TypeModel;

/** A type whose class a class loader loaded. Every type term is one. */
public interface LoadedType extends TypeModel {
}
