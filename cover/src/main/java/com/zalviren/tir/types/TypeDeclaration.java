package com.zalviren.tir.types;

import com.zalviren.tir.types.model.core.TypeModel;

/** A type as a declaration gives it. Every type term is one. */
public interface TypeDeclaration extends TypeModel {
}
