package com.zalviren.cover.agent.readwrite;

/**
 * Marker interface for the code under test class loader.
 */
public interface CodeUnderTestClassLoaderMarker {

}
