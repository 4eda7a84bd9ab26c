package com.zalviren.tir.types.model.elements;

public class ObjectType {
}
