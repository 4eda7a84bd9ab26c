/*
 * Takes test execution listeners and executes a discovery request.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

public interface ILauncher {
  void registerTestExecutionListeners(ITestExecutionListener... listeners);

  void execute(ILauncherDiscoveryRequest discoveryRequest);
}
