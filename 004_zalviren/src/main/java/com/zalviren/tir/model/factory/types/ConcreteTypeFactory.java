package com.zalviren.tir.model.factory.types;

public class ConcreteTypeFactory {
}
