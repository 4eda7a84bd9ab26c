/*
 * Runs a TestNG class, or one method of it, through proxy interfaces built by the class loader's
 * factory provider. It configures a TestNG instance and attaches a listener. Only the run itself
 * happens inside the coverage scope. Exceptions from running or from closing the scope come back
 * as a single-element list. Test failures are read from the listener afterwards.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.commons.util.Releasable;
import com.zalviren.cover.instrument.classloading.FactoryProvider;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.shared.proxy.testng.ITestListener;
import com.zalviren.fuzztest.shared.proxy.testng.ITestNG;
import com.zalviren.fuzztest.shared.proxy.testng.TestNGFactories;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class TestNGRunner extends TestRunner {
  private static final Logger logger = LoggerFactory.getLogger(TestNGRunner.class);

  public TestNGRunner(ClassLoader classLoader) {
    super(classLoader);
  }

  @Override
  public final List<Throwable> runTests(final Class<?> testClass,
                                        @Nullable final String methodName,
                                        @Nullable final Consumer<CoverageCollector> onCoverage) {

    // The TestNG factory is looked up per call from the provider tied to the runner's class
    // loader.
    TestNGFactories testngFactories =
            (TestNGFactories) factories.getFactory(FactoryProvider.FactoryType.TestNGFactory);

    ITestNG testNG = testngFactories.makeTestNG();
    // With a null method name, every test of the class runs.
    if (methodName != null) {
      testNG.setMethod(testClass, methodName);
    } else {
      testNG.setClass(testClass);
    }
    // The listener is attached before the run so that it records every failed test.
    ITestListener testListener = testngFactories.makeTextListener();
    testNG.addListener(testListener);

    try (Releasable scope = newScope(onCoverage)) {
      testNG.run();
    } catch (Exception e) {
      logger.trace("Test runner failed", e);
      return Arrays.asList(e);
    }

    // The run's own failure flag decides the result; the listener only supplies the failed tests.
    if (testNG.hasFailure()) {
      logger.trace("Test runner failed");
      return testListener.getFailedTests();
    }
    return new ArrayList<>();
  }

  @Override
  public boolean isDisabled2(Class<?> testClass) {
    // Delegates the disabled check to TestNG's factory, looked up the same way as in runTests.
    return ((TestNGFactories) factories.getFactory(FactoryProvider.FactoryType.TestNGFactory))
        .isDisabled(testClass);
  }
}
