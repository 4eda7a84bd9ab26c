package com.zalviren.cover.provider;

/**
 * View of a provider context on the ways a value may be built.
 */
public interface ScopedContext {

  boolean isUseBuilders();

  boolean isHarnessCompatibilityEnabled();
}
