/*
 * Marker type for the selectors passed to ILauncherDiscoveryRequestBuilder.selectors.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

public interface IDiscoverySelector {}
