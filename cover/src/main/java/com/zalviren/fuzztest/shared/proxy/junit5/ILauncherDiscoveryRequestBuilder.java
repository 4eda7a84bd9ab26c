/*
 * Chained builder that takes discovery selectors and produces a discovery request.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

public interface ILauncherDiscoveryRequestBuilder {
  ILauncherDiscoveryRequestBuilder selectors(IDiscoverySelector... selectors);

  ILauncherDiscoveryRequest build();
}
