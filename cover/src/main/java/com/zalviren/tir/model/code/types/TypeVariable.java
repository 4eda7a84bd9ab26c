package com.zalviren.tir.model.code.types;

import com.zalviren.tir.types.model.core.TypeModel;

/** A type variable. */
public interface TypeVariable extends TypeModel {
}
