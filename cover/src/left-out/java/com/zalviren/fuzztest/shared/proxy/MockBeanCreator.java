/*
 * Second marker subtype of MockFactoryCreator, so the two kinds differ only by type.
 */
package com.zalviren.fuzztest.shared.proxy;

public interface MockBeanCreator extends MockFactoryCreator {}
