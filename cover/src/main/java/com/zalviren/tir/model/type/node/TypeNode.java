package com.zalviren.tir.model.type.node;

import com.zalviren.tir.types.model.core.TypeModel;

/** A type in the Spring bean model. Every type term is one. */
public interface TypeNode extends TypeModel {
}
