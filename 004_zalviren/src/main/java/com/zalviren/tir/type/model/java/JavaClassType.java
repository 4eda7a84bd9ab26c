package com.zalviren.tir.type.model.java;

public class JavaClassType {
}
