/*
 * Marker type produced by ILauncherConfigBuilder.build.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

public interface ILauncherConfig {}
