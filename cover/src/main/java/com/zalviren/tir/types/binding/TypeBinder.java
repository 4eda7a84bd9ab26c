package com.zalviren.tir.types.binding;

public class TypeBinder {
}
