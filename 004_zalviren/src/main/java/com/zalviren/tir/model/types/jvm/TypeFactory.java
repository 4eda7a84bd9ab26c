package com.zalviren.tir.model.types.jvm;

public interface TypeFactory {
}
