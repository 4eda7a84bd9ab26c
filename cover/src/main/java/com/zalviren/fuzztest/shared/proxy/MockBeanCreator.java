package com.zalviren.fuzztest.shared.proxy;

/** Creator of mock beans. */
public interface MockBeanCreator extends MockFactoryCreator {}
