/*
 * Marker type built by ILauncherDiscoveryRequestBuilder and consumed by ILauncher.execute.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

public interface ILauncherDiscoveryRequest {}
