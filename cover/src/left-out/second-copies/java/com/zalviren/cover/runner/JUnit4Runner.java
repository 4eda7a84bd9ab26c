/*
 * Runs a JUnit 4 class, or one method of it, through proxy interfaces from the JUnit 4 factory. It
 * builds a core and a request, then adds a text listener that prints to the shared test output
 * stream. The run executes inside the coverage scope. An exception thrown by the run becomes a
 * single-element list. An unsuccessful result is turned into the list of each failure's exception.
 * Success gives an empty list.
 */
package com.zalviren.cover.runner;

import com.zalviren.cover.commons.io.OutputStreams;
import com.zalviren.cover.commons.util.Releasable;
import com.zalviren.cover.instrument.classloading.FactoryProvider;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.shared.proxy.junit4.IFailure;
import com.zalviren.fuzztest.shared.proxy.junit4.IJUnitCore;
import com.zalviren.fuzztest.shared.proxy.junit4.IRequest;
import com.zalviren.fuzztest.shared.proxy.junit4.IResult;
import com.zalviren.fuzztest.shared.proxy.junit4.JUnit4Factories;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * TestRunner that delegates to junit4.
 */

public class JUnit4Runner extends TestRunner {
  public JUnit4Runner(ClassLoader classLoader) {
    super(classLoader);
  }

  private static final Logger logger = LoggerFactory.getLogger(JUnit4Runner.class);

  @Override
  public final List<Throwable> runTests(
      final Class<?> testClass,
      @Nullable final String methodName,
      @Nullable Consumer<CoverageCollector> onCoverage) {

    final JUnit4Factories junit4Factories =
        (JUnit4Factories) factories.getFactory(FactoryProvider.FactoryType.JUnit4Factory);
    // A new core is made for each call, so listeners do not pile up across runs.
    final IJUnitCore core = junit4Factories.makeJUnitCore();
    // A null method name runs every test of the class, otherwise only the named method.
    final IRequest request =
        methodName == null
            ? junit4Factories.requestClass(testClass)
            : junit4Factories.requestMethod(testClass, methodName);
    // Test progress goes to OutputStreams.TEST_OUTPUT rather than to the logger.
    core.addListener(
        junit4Factories.makeTextListener(new PrintStream(OutputStreams.TEST_OUTPUT)));

    IResult result;
    try (Releasable scope = newScope(onCoverage)) {
      // The coverage scope covers only core.run; building the request and adding the listener
      // happen outside it.
      result = core.run(request);
    } catch (Exception e) {
      logger.trace("Test runner failed", e);
      return Arrays.asList(e);
    }
    if (!result.wasSuccessful()) {
      logger.trace("Test runner failed");
      // One Throwable per reported failure, in the order the result lists them.
      return result.getFailures()
          .stream()
          .map(IFailure::getException)
          .collect(Collectors.toList());
    }
    return new ArrayList<>();
  }

  @Override
  public boolean isDisabled2(Class<?> testClass) {
    // The disabled check goes to the same JUnit 4 factory that runTests uses.
    final JUnit4Factories junit4Factories =
        (JUnit4Factories) factories.getFactory(FactoryProvider.FactoryType.JUnit4Factory);
    return junit4Factories.isDisabled(testClass);
  }
}
