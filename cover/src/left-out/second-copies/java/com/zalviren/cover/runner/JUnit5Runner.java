/*
 * Runs JUnit 5 tests through a launcher built from the JUnit 5 factory. The launcher's engines are
 * added by hand, and it falls back to the default launcher when that setup hits missing classes.
 * Two coverage mechanisms run side by side. The JaCoCo scope from newScope wraps the whole execute
 * call. A test-method listener also resets and enables CoverageRuntime before each test and
 * disables it after. Once the launcher finishes, the summary decides the result: no tests found
 * gives a "No runnable methods" failure, any failure gives the failures' exceptions, and otherwise
 * the list is empty.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.agent.coverage.CoverageRuntime;
import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.util.Releasable;
import com.zalviren.cover.instrument.classloading.FactoryProvider;
import com.zalviren.cover.instrument.coverage.CoverageTarget;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.shared.proxy.junit5.IDiscoverySelector;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncher;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherDiscoveryRequest;
import com.zalviren.fuzztest.shared.proxy.junit5.ISummaryGeneratingListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestEngine;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummary;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummaryFailure;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestMethodListener;
import com.zalviren.fuzztest.shared.proxy.junit5.JUnit5Factories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import junit.runner.Version;

import org.slf4j.Logger;

/**
 * TestRunner that delegates to junit5.
 */
public class JUnit5Runner extends TestRunner {
  private static final Logger logger = LoggerFactory.getLogger(JUnit5Runner.class);

  public JUnit5Runner(ClassLoader classLoader) {
    super(classLoader);
  }

  /**
   * Each engine is added only if its classes load, so the list may hold Jupiter, Vintage, both, or
   * neither.
   */
  private static List<ITestEngine> createEngines(JUnit5Factories f) {
    List<ITestEngine> res = new ArrayList<>();
    try {
      res.add(f.makeJupiterTestEngine());
    } catch (NoClassDefFoundError e) {
      // engine not on the classpath
    }
    try {
      res.add(f.makeVintageTestEngine());
    } catch (NoClassDefFoundError e) {
      // engine not on the classpath
    }
    return res;
  }

  @Override
  public final List<Throwable> runTests(
          final Class<?> testClass,
          @Nullable final String methodName,
          @Nullable Consumer<CoverageCollector> onCoverage) {
    JUnit5Factories junit5Factories;
    try {
      junit5Factories =
          (JUnit5Factories) factories.getFactory(FactoryProvider.FactoryType.JUnit5Factory);
    } catch (final NoClassDefFoundError e) {
      // Logs a classpath hint and then rethrows, so the caller still sees the
      // NoClassDefFoundError.
      logger.trace(
          "The given classpath does not contain some necessary JUnit 5 dependencies. "
              + "Make sure it contains junit-platform-engine, junit-platform-launcher. "
              + "This error can happen for instance if the pom.xml file is incomplete.");
      throw e;
    }
    ILauncher launcher;
    try {
      // Auto-registration is off, so only the engines from createEngines take part.
      launcher =
          junit5Factories.launcherFactoryCreate(
              junit5Factories
                  .launcherConfigBuilder()
                  .enableTestEngineAutoRegistration(false)
                  .addTestEngines(createEngines(junit5Factories).toArray(new ITestEngine[0]))
                  .build());
    } catch (NoClassDefFoundError e) {
      // If the configured launcher cannot be built because classes are missing, the factory's
      // default launcher is used instead.
      launcher = junit5Factories.launcherFactoryCreate();
    }
    // Supplies the found and failed counts read after execution.
    final ISummaryGeneratingListener listener =
        junit5Factories.makeSummaryGeneratingListener();

    final ITestExecutionListener executionListener =
        junit5Factories.makeTestExecutionListener(new ITestMethodListener() {
          @Override
          public final void beforeTest() {
            // Runs before each test: it clears earlier counts and then limits recording to the
            // test class.
            CoverageRuntime.reset();
            CoverageRuntime.enableCoverage(new CoverageTarget(testClass));
          }

          @Override
          public final void afterTest() {
            // Turning coverage off after each test keeps framework code between tests from being
            // recorded.
            CoverageRuntime.disableCoverage();
          }
        });

    launcher.registerTestExecutionListeners(listener, executionListener);

    // A null method name selects the whole class.
    final IDiscoverySelector selector =
        methodName == null
            ? junit5Factories.selectClass(testClass)
            : junit5Factories.selectMethod(testClass, methodName);
    final ILauncherDiscoveryRequest request =
        junit5Factories
            .launcherDiscoveryRequestBuilderRequest()
            .selectors(selector)
            .build();

    try (Releasable scope = newScope(onCoverage)) {
      // Any exception from execute, or from closing the scope, is returned as a single-element
      // list.
      launcher.execute(request);
    } catch (Exception e) {
      logger.trace("Setting up the JUnit 5 test runner failed:", e);
      return Arrays.<Throwable>asList(e);
    }

    // The summary is only complete after execute returns.
    final ITestExecutionSummary summary = listener.getSummary();
    logger.debug(String.format("EdgeCoverageRuntime contains %d edges",
        EdgeCoverageRuntime.getPathCounters().size()));

    // When JUnit 5 finds no tests, this is reported as a failure rather than an empty success.
    if (summary.getTestsFoundCount() == 0) {
      logger.trace(
          "Zero tests found by JUnit 5," + " class:"
              + testClass.getName()
              + ", method:"
              + methodName);
      try {
        // Logs the JUnit 4 version to help diagnose discovery. Version.id fails with a linkage
        // error when JUnit 4 is absent, which is caught here.
        logger.trace(
            "Found version of JUnit 4 runner (should be >=4.12): "
                + Version.id());
      } catch (TypeNotPresentException | LinkageError e) {
        logger.trace("No JUnit 4 runner found");
      }
      return Collections.<Throwable>singletonList(new Exception("No runnable methods"));
    }

    // The decision uses the total failure count, while the log message reports the failed-tests
    // count.
    if (0 < summary.getTotalFailureCount()) {
      logger.trace(
          "JUnit 5 Launcher encountered "
              + summary.getTestsFailedCount()
              + " failures");
      return summary
          .getFailures()
          .stream()
          .map(ITestExecutionSummaryFailure::getException)
          .collect(Collectors.toList());
    }
    logger.trace("JUnit 5 Launcher completed without failures");
    // This empty list is immutable, unlike the ArrayList returned by the other runners.
    return Collections.emptyList();
  }

  @Override
  public boolean isDisabled2(Class<?> testClass) {
    final JUnit5Factories junit5Factories =
        (JUnit5Factories) factories.getFactory(FactoryProvider.FactoryType.JUnit5Factory);
    return junit5Factories.isDisabled(testClass);
  }
}
