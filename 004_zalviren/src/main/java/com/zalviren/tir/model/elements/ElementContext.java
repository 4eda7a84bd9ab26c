package com.zalviren.tir.model.elements;

public class ElementContext {
}
