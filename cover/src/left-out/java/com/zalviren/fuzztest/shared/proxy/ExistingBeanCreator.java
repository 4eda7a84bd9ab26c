/*
 * Marker subtype of MockFactoryCreator, adding no methods of its own.
 */
package com.zalviren.fuzztest.shared.proxy;

public interface ExistingBeanCreator extends MockFactoryCreator {}
