package com.zalviren.tir.reflection.model.elements;

public class ConstructorTirMethod {
}
