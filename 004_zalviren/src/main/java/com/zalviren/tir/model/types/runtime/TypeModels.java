package com.zalviren.tir.model.types.runtime;

public class TypeModels {
}
