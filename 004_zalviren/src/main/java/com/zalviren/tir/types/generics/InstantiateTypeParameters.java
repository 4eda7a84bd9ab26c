package com.zalviren.tir.types.generics;

public class InstantiateTypeParameters {
}
