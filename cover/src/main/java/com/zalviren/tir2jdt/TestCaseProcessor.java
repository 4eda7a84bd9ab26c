/*
 * Connects test generation to reporting. The constructor builds a TestRunExecutor whose generator
 * callback names each test from the configured class and method schemes, builds its change set and
 * hands it to the CoverageContext. generateTests runs the executor over a batch and then completes
 * the request with the resulting message. The cancellation supplier always returns FALSE, so runs
 * started here never stop as cancelled.
 */
package com.zalviren.tir2jdt;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.tir.TestCase;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Generates code for TIR test cases and reports the resulting change sets to a {@link
 * CoverageContext}.
 */
public class TestCaseProcessor {
  private static final Logger LOGGER = LoggerFactory.getLogger(TestCaseProcessor.class);

  private final TestRunExecutor executor;
  private final CoverageContext reporter;
  private final Configuration configuration;

  @Nullable private final Path sourceRoot;
  private final Map<Path, Path> pathMap;
  private final ChangeSetFactory changeSets;

  public TestCaseProcessor(
      Configuration configuration,
      @Nullable Path sourceRoot,
      Map<Path, Path> pathMap,
      CoverageContext reporter) {
    this.configuration = configuration;
    this.sourceRoot = sourceRoot;
    this.pathMap = pathMap;
    this.reporter = reporter;
    this.changeSets = new ChangeSetFactory(sourceRoot, pathMap);
    this.executor =
        new TestRunExecutor(
            (test, request, success) -> {
              // The name templates are parsed again from the configuration on every generated
              // test.
              TestNames names =
                  TestNames.create(
                      test,
                      NameTemplate.parse(
                          configuration.getClassScheme(), NameTemplate.Purpose.ClassName),
                      NameTemplate.parse(
                          configuration.getMethodScheme(), NameTemplate.Purpose.MethodName));
              // The package comes from names.className but is joined with testClassName; for
              // example, package "com.acme" and test class "FooTest" give "com.acme.FooTest", and
              // an empty package gives just "FooTest".
              String packageName = TypeNames.packageNameOf(names.className);
              String combinedName = packageName.isEmpty()
                  ? names.testClassName
                  : packageName + "." + names.testClassName;
              // The first argument is the unqualified "TestClass.testMethod" key; the second is
              // the qualified test class name.
              reporter.onChangeSet(
                  names.testClassName + "." + names.testMethodName,
                  combinedName,
                  changeSets.create(test, request, configuration),
                  test.metadata.isSkeleton(),
                  test.metadata.getMessage());
            },
            configuration,
            reporter,
            () -> Boolean.FALSE);
  }

  public final void generateTests(List<TestCase> tests, final MethodGroup request) {
    // The message can be null when no test set one, for example with an empty list, and it is
    // passed on as is.
    Optional<BaseMessage> message = executor.execute(request, tests);
    reporter.completeRequest(request, message);
  }
}
