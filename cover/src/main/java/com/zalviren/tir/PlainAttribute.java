package com.zalviren.tir;

/** The attribute of a test without a dependency injection framework: plain Java. */
public class PlainAttribute implements Attribute {
}
