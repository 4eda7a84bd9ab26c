package com.zalviren.tir.types.model.nodes;

public class CollectionType {
}
