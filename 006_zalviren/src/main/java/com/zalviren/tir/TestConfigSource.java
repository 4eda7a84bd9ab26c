package com.zalviren.tir;

/** A configuration of the test context, such as a Spring test configuration. */
public interface TestConfigSource extends InjectionAttribute {
}
