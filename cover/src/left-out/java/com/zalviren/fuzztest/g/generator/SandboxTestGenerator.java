/*
 * Produces test cases for a call site by running a TestSearch on the called method and trimming
 * the results to the requested count. The two factories differ only in how the search obtains its
 * context. One sets no context source; the other passes context configuration lists and a flag
 * that says whether to initialize the Spring context. Both start from a builder with verbose
 * output off, then set the timeout and classpath before building the SearchConfig that every later
 * generate call reuses.
 */
package com.zalviren.fuzztest.g.generator;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodDescriptor;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.engine.ExecutionContext;
import com.zalviren.cover.ris.search.ContextSource;
import com.zalviren.cover.ris.search.SearchConfig;
import com.zalviren.cover.ris.search.TestSearch;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.GenerationContext;
import com.zalviren.fuzztest.generator.CallSite;
import com.zalviren.fuzztest.generator.TestSource;
import com.zalviren.fuzztest.generator.TestUtils;
import com.zalviren.tir.TestCase;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Generates tests using a {@link TestSearch}.
 */
public class SandboxTestGenerator implements TestSource {
  private final ExecutionContext executionContext;
  private final SearchConfig builder;
  private final GenerationContext testOptions;

  private SandboxTestGenerator(
      ExecutionContext executionContext, SearchConfig builder, GenerationContext testOptions) {
    this.executionContext = executionContext;
    this.builder = builder;
    this.testOptions = testOptions;
  }

  @Override
  public final List<TestCase> generate(CallSite callSite, int numberOfTests) {
    MethodDescriptor type = callSite.getCall().getMethodDescriptor();
    TestSearch.Result result = TestSearch.create(
            executionContext, testOptions.getMemory(), builder)
            .run(type);
    if (result.failed()) {
      throw result.error;
    }

    List<TestCase> testCases = result.tests;
    // At most numberOfTests results are returned; with a count of zero and some results found, the
    // sublist below is empty. peek hands each test to TestUtils.applyTypes with the call, graph
    // and solver, and the collected list holds those same test objects.
    if (testCases.size() <= numberOfTests) {
      return testCases.stream()
          .peek(t -> TestUtils.applyTypes(testOptions.getGraph(), callSite.getCall(), t,
              testOptions.getSolver()))
          .collect(Collectors.toList());
    }
    // Results beyond numberOfTests are dropped and search order is kept. For example, 7 found with
    // numberOfTests 5 returns the first 5, each with its types applied as above.
    return testCases.subList(0, numberOfTests).stream()
        .peek(t -> TestUtils.applyTypes(testOptions.getGraph(), callSite.getCall(), t,
            testOptions.getSolver()))
        .collect(Collectors.toList());
  }

  @CallsUserCodeUnprotected
  public static TestSource create(ExecutionContext executionContext, Duration timeout,
      List classpath, Configuration config, FuzzTestComponents testOptions) {
    SearchConfig builderConfig = newBuilder(config)
        .timeout(timeout)
        .classpath(classpath)
        .contextSource(ContextSource.NONE)
        .build();

    return new SandboxTestGenerator(
        executionContext, builderConfig, testOptions);
  }

  @CallsUserCodeUnprotected
  public static TestSource createWithContextConfig(ExecutionContext executionContext,
      Duration timeout, List classpath,
      List contextConfigurations, boolean initializeSpringContext,
      Configuration config, FuzzTestComponents testOptions) {
    SearchConfig builderConfig = newBuilder(config)
        .timeout(timeout)
        .classpath(classpath)
        .contextConfigurations(contextConfigurations)
        .contextSource(ContextSource.CONTEXT_CONFIG)
        .initializeSpringContext(initializeSpringContext)
        .build();

    return new SandboxTestGenerator(
        executionContext, builderConfig, testOptions);
  }

  /**
   * Common starting point for both factories; verbose output is always off, and each factory adds
   * its own timeout, classpath and context settings.
   */
  private static SearchConfig.Builder newBuilder(Configuration config) {
    return SearchConfig.builder(config)
        .verbose(false);
  }

  static {
    LoggerFactory.getLogger(SandboxTestGenerator.class);
  }
}
