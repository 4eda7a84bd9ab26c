package com.zalviren.tir.type.binding;

public class TypeVariableBinder {
}
