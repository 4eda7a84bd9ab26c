package com.zalviren.fuzztest.shared.proxy;

/** Creator of existing (non-mock) beans. */
public interface ExistingBeanCreator extends MockFactoryCreator {}
