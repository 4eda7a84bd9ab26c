package com.zalviren.cover.commons.changes;

/**
 * A change to the user's project that a test scenario needs (for example a dependency its tests
 * use), held by the scenario until its tests are kept.
 */
public interface PendingChange {}
