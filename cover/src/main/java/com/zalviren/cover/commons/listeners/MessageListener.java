package com.zalviren.cover.commons.listeners;

/**
 * Provides callback hooks for the cover-core API.
 */
public interface MessageListener extends CoverageListener, TimingListener, LifecycleListener {}
