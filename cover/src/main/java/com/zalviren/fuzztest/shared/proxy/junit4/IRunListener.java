/*
 * Marker type for the listeners accepted by IJUnitCore.addListener.
 */
package com.zalviren.fuzztest.shared.proxy.junit4;

public interface IRunListener {}
