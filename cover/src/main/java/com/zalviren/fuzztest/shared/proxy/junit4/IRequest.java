/*
 * Marker type for the request passed to IJUnitCore.run.
 */
package com.zalviren.fuzztest.shared.proxy.junit4;

public interface IRequest {}
