package com.zalviren.tir;

/**
 * What a dependency injection framework records about the class under test so that it can make
 * the objects of a test: a Spring test configuration, a Mockito set-up, ...
 */
public interface DiAttribute extends Attribute {
}
