package com.zalviren.tir.model.jvm.reflect;

public class ClassTypeFactory {
}
