package com.zalviren.tir.model.invocation.target;

public class TypedReference {
}
