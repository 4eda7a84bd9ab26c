package com.zalviren.tir.types.model.reference;

public class TypeReference {
}
