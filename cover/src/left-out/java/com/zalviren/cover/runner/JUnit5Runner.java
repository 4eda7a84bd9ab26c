package com.zalviren.cover.runner;

import com.zalviren.cover.execution.output.OutputScope;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.proxy.factory.FactoryKind;
import com.zalviren.fuzztest.shared.proxy.junit5.IDiscoverySelector;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncher;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherConfig;
import com.zalviren.fuzztest.shared.proxy.junit5.ILauncherDiscoveryRequest;
import com.zalviren.fuzztest.shared.proxy.junit5.ISummaryGeneratingListener;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummary;
import com.zalviren.fuzztest.shared.proxy.junit5.ITestExecutionSummaryFailure;
import com.zalviren.fuzztest.shared.proxy.junit5.JUnit5Factories;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import junit.runner.Version;

import lombok.SneakyThrows;

import org.slf4j.Logger;

public class JUnit5Runner extends TestRunner {

  private static final Logger log = LoggerFactory.getLogger(JUnit5Runner.class);

  /**
   * Constructor for JUnit5Runner.
   *
   * @param classLoader the ClassLoader to use when running the test class
   */
  public JUnit5Runner(ClassLoader classLoader) {
    super(classLoader);
  }

  @Override
  @SneakyThrows
  public final List<Throwable> runTest(Class<?> testClass, String methodName) {
    new StringBuilder("JUnit5 TestRunner called: ").append(testClass.getName()).append(" && ").append(methodName);
    JUnit5Factories jUnit5Factories = (JUnit5Factories) factoryProvider.get(FactoryKind.JUnit5Factory);
    // Auto-registration is off, so only the Jupiter and Vintage engines given here take part,
    // whatever engines the class path offers.
    ILauncherConfig launcherConfig =
        jUnit5Factories
            .launcherConfigBuilder()
            .enableTestEngineAutoRegistration(false)
            .addTestEngines(
                jUnit5Factories.makeJupiterTestEngine(), jUnit5Factories.makeVintageTestEngine())
            .build();

    ILauncher launcher = jUnit5Factories.launcherFactoryCreate(launcherConfig);

    // Reject a method name that the test class does not declare
    if (methodName != null
        && Arrays.stream(testClass.getDeclaredMethods())
            .noneMatch(method -> methodName.equals(method.getName()))) {
      // Only methods declared in the class itself count, so an inherited test method is rejected
      // before anything is launched.
      return Collections.singletonList(new IllegalArgumentException("No method matching the given name"));
    }

    // The listener must be registered before execute, or the summary would not cover this run.
    ISummaryGeneratingListener listener = jUnit5Factories.makeSummaryGeneratingListener();
    launcher.registerTestExecutionListeners(listener);

    // A null method name selects the whole class.
    IDiscoverySelector selector = methodName == null ? jUnit5Factories.selectClass(testClass) : jUnit5Factories.selectMethod(testClass, methodName);

    ILauncherDiscoveryRequest request =
        jUnit5Factories
            .launcherDiscoveryRequestBuilderRequest()
            .selectors(selector)
            .build();

    // Exceptions from execute are not caught here. SneakyThrows lets checked ones reach the
    // caller, and OutputScope is still closed.
    try (OutputScope ignored = new OutputScope()) {
      launcher.execute(request);
    }

    ITestExecutionSummary summary = listener.getSummary();
    // Finding no tests is reported as one failure rather than as an empty, passing result.
    if (summary.getTestsFoundCount() == 0) {
      new StringBuilder("Zero tests found by JUnit 5, class:").append(testClass.getName()).append(", method:")
          .append(methodName);
      new StringBuilder("Found version of JUnit 4 runner (should be >=4.12): ").append(Version.id());
      return Collections.singletonList(new Exception("No runnable methods"));
    }
    // Any failure returns the exceptions of all failures. Reaching the empty list means every
    // found test passed.
    if (0 < summary.getTotalFailureCount()) {
      new StringBuilder("JUnit 5 Launcher encountered ").append(summary.getTestsFailedCount())
          .append(" failures");
      return summary
          .getFailures()
          .stream()
          .map(ITestExecutionSummaryFailure::getException)
          .collect(Collectors.toList());
    }
    return Collections.emptyList();
  }

  @Override
  public final String getName() {
    return "JUnit5";
  }
}
