package com.zalviren.tir.model.type.node;

public class ConcreteType {
}
