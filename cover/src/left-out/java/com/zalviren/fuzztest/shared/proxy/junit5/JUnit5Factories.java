/*
 * Supplies JUnit 5 launchers, listeners, discovery selectors, request builders and test engines,
 * each returned behind a proxy interface.
 */
package com.zalviren.fuzztest.shared.proxy.junit5;

import com.zalviren.fuzztest.shared.proxy.CoroutineSpecification;

import java.util.concurrent.BlockingQueue;

/** This interface encompasses a number of factories for obtaining junit5 proxies. */
public interface JUnit5Factories {
  @Deprecated
  ILauncherConfigBuilder launcherConfigBuilder();

  @Deprecated
  ILauncher launcherFactoryCreate(ILauncherConfig launcherConfig);

  /**
   * Parameterless counterpart to the deprecated overload, which takes an ILauncherConfig built
   * through launcherConfigBuilder.
   */
  ILauncher launcherFactoryCreate();

  ISummaryGeneratingListener makeSummaryGeneratingListener();

  /**
   * Takes an ITestMethodListener and returns an ITestExecutionListener for use with the launcher.
   */
  ITestExecutionListener makeTestExecutionListener(ITestMethodListener testMethodListener);

  IDiscoverySelector selectClass(Class<?> testClass);

  /**
   * Selects one method by name within the given class, where selectClass selects the whole class.
   */
  IDiscoverySelector selectMethod(Class<?> testClass, String methodName);

  ITestEngine makeJupiterTestEngine();

  ITestEngine makeVintageTestEngine();

  <T> ITestEngine makeCoroutineTestEngine(
      CoroutineSpecification<T> execution, BlockingQueue<T> inputQueue);

  ILauncherDiscoveryRequestBuilder launcherDiscoveryRequestBuilderRequest();
}
