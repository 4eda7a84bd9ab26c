package com.zalviren.fuzztest.shared.proxy.junit5;

import com.zalviren.fuzztest.shared.proxy.CoroutineSpecification;

import java.util.concurrent.BlockingQueue;

/**
 * Every method returns a wrapper type rather than a JUnit Platform type, which keeps that
 * dependency behind this interface. The deprecated config-based launcher methods sit beside the
 * no-argument launcherFactoryCreate. makeCoroutineTestEngine binds the specification and the queue
 * to the same context type T, so contexts taken from the queue type-check against the
 * specification's callbacks.
 */
public interface JUnit5Factories {
  /**
   * Factory for org.junit.platform.launcher.LauncherConfig.Builder.
   *
   * @return Wrapper of the LauncherConfig builder
   */
  @Deprecated
  ILauncherConfigBuilder launcherConfigBuilder();

  /**
   * Factory for org.junit.platform.launcher.Launcher (from config).
   *
   * @param launcherConfig Config to use for creating the Launcher
   * @return Wrapper of the Launcher created from the given config
   */
  @Deprecated
  ILauncher launcherFactoryCreate(ILauncherConfig launcherConfig);

  /**
   * Factory for org.junit.platform.launcher.Launcher.
   *
   * @return Wrapper of the Launcher
   */
  ILauncher launcherFactoryCreate();

  /**
   * Factory for org.junit.platform.launcher.LauncherDiscoveryRequestBuilder.
   *
   * @return Wrapper of the LauncherDiscoveryRequestBuilder
   */
  ILauncherDiscoveryRequestBuilder launcherDiscoveryRequestBuilderRequest();

  /**
   * Factory for org.junit.platform.launcher.listeners.SummaryGeneratingListener.
   */
  ISummaryGeneratingListener makeSummaryGeneratingListener();

  /**
   * Factory for wrapper of org.junit.platform.engine.TestExecutionListener.
   *
   * @return Wrapper of a TestExecutionListener that will be called before and after the test method
   *     execution
   */
  ITestExecutionListener makeTestExecutionListener(ITestMethodListener delegate);

  /**
   * Factory for creating org.junit.platform.engine.discovery.DiscoverySelector instances.
   *
   * @return Wrapper of the requested DiscoverySelector
   */
  IDiscoverySelector selectClass(Class<?> javaClass);

  /**
   * Factory for creating org.junit.platform.engine.discovery.DiscoverySelector instances.
   *
   * @return Wrapper of the requested DiscoverySelector
   */
  IDiscoverySelector selectMethod(Class<?> javaClass, String methodName);

  /** @return The JUnit5 JupiterTestEngine */
  ITestEngine makeJupiterTestEngine();

  /** @return The JUnit VintageTestEngine */
  ITestEngine makeVintageTestEngine();

  /**
   * @return A {@link ITestEngine} wrapping the engine implementation designed for coroutine
   *     support.
   */
  <T> ITestEngine makeCoroutineTestEngine(
      CoroutineSpecification<T> specification,
      BlockingQueue<T> queue);

  /** Whether JUnit 5 skips the whole class (@Disabled). */
  boolean isDisabled(Class<?> testClass);
}
