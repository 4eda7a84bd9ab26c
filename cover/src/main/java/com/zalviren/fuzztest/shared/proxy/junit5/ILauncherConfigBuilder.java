/*
 * Chained builder whose setters return the builder itself, while build produces an
 * ILauncherConfig; the whole type is marked deprecated.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

@Deprecated
public interface ILauncherConfigBuilder {
  ILauncherConfigBuilder enableTestEngineAutoRegistration(boolean enable);

  ILauncherConfigBuilder addTestEngines(ITestEngine... testEngines);

  ILauncherConfig build();
}
