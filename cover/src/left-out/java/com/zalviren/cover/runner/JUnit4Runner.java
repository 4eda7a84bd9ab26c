package com.zalviren.cover.runner;

import com.zalviren.cover.execution.output.OutputScope;
import com.zalviren.cover.execution.output.TestOutput;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.proxy.factory.FactoryKind;
import com.zalviren.fuzztest.shared.proxy.junit4.IFailure;
import com.zalviren.fuzztest.shared.proxy.junit4.IJUnitCore;
import com.zalviren.fuzztest.shared.proxy.junit4.IRequest;
import com.zalviren.fuzztest.shared.proxy.junit4.IResult;
import com.zalviren.fuzztest.shared.proxy.junit4.JUnit4Factories;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/**
 * Specialised runner for a JUnit 4 test. Runs the whole test class, or a single method of it when
 * a method name is given, and returns the exceptions of the failures.
 */
public class JUnit4Runner extends TestRunner {
  public JUnit4Runner(ClassLoader classLoader) {
    super(classLoader);
  }

  private static final Logger log = LoggerFactory.getLogger(JUnit4Runner.class);

  @Override
  @SneakyThrows
  public final List<Throwable> runTest(Class<?> testClass, String methodName) {
    // The cast holds only while the provider maps JUnit4Factory to a JUnit4Factories instance.
    JUnit4Factories jUnit4Factories = (JUnit4Factories) factoryProvider.get(FactoryKind.JUnit4Factory);
    IJUnitCore junitCore = jUnit4Factories.makeJUnitCore();

    // A null method name runs every test of the class, otherwise only the named method.
    IRequest request =
        methodName == null ? jUnit4Factories.requestClass(testClass) : jUnit4Factories.requestMethod(testClass, methodName);

    junitCore.addListener(jUnit4Factories.makeTextListener(new PrintStream(TestOutput.stream)));
    IResult result;
    // OutputScope is closed even when the run throws. An exception from the run itself becomes the
    // single failure.
    try (OutputScope ignored = new OutputScope()) {
      result = junitCore.run(request);
    } catch (Exception e) {
      return Arrays.asList(new Throwable[] {e});
    }

    // Each JUnit failure contributes its exception. A successful run yields an empty mutable list.
    if (!result.wasSuccessful()) {
      return result
          .getFailures()
          .stream()
          .map(IFailure::getException)
          .collect(Collectors.toList());
    } else {
      return new ArrayList<>();
    }
  }

  @Override
  public final String getName() {
    return "JUnit4";
  }
}
