package com.zalviren.tir.types.model.nodes;

import com.zalviren.tir.model.types.jvm.TypeFactory;

/** A type, as the value seeds name it. */
public interface CollectionType extends TypeFactory {
}
