package com.zalviren.tir.model.type.jvm;

public class UnboundedType {
}
