package com.zalviren.tir.types.model.nodes;

/** A type, as the value seeds name it. Every type term is one. */
public interface CollectionType {
}
