package com.zalviren.tir.model.code.types;

public class TypeDescriptor {
}
