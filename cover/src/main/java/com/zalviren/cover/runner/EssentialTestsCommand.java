package com.zalviren.cover.runner;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.InvalidMethodSpecificationMessage;
import com.zalviren.fuzztest.config.FuzzTestConfigBuilder;
import com.zalviren.fuzztest.errors.ErrorReport;
import com.zalviren.fuzztest.errors.ExecutionOptions;
import com.zalviren.fuzztest.errors.ReportedError;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.indexer.MethodSignature;
import com.zalviren.tir.PlannedTest;
import com.zalviren.tir2jdt.CoverageContext;
import com.zalviren.tir2jdt.TestCaseProcessor;

import com.github.difflib.patch.AbstractDelta;

import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

/**
 * Creates the essential tests of one method ({@code pkg.Class.method:descriptor}) of a project:
 * the fuzz test session plans them and the source writer writes them into their test class under
 * the output directory. The errors (a name that does not parse, a plan that fails, a test that is
 * not written) go to the report file as an {@link ErrorReport}. The run succeeds when a test was
 * written.
 */
public class EssentialTestsCommand {
  public String methodName = "";
  public String logLevel = "";
  public String indexPath = "";
  public String configFile = "";
  public String reportFileName = "";
  public String outputDir = "";
  public int timeout;
  public String classPath = "";
  public int dFuzzCount;
  public List<String> mockPrefixes = new ArrayList<>();

  private FuzzTestConfigBuilder builder = new FuzzTestConfigBuilder();

  public EssentialTestsCommand configure(FuzzTestConfigBuilder builder) {
    this.builder = builder;
    return this;
  }

  @SneakyThrows
  public ExecutionOptions execute() {
    final Path output = Paths.get(outputDir);
    final Configuration configuration =
        builder.build(classPath, output, mockPrefixes, timeout, dFuzzCount);
    final MessageFormatter formatter = configuration.getMessageFormatter();
    final ErrorReport report = new ErrorReport();
    final MethodIdentifier method;
    try {
      method = MethodIdentifier.parse(methodName);
    } catch (IllegalArgumentException e) {
      // A name without its descriptor is reported under the name as given.
      reporter(report, new MethodSignature(methodName, ""), formatter).accept(
          new InvalidMethodSpecificationMessage("methodName", List.of(methodName)));
      return finish(report, false);
    }
    final MethodGroup group = new MethodGroup(method);
    final Consumer<BaseMessage> error =
        reporter(report, new MethodSignature(method.methodName, method.descriptor), formatter);
    final AtomicBoolean written = new AtomicBoolean();
    final TestCaseProcessor writer = new TestCaseProcessor(
        configuration, output, Collections.emptyMap(), new CoverageContext() {
          @Override
          public void onChangeSet(String testName, String testClassName,
              List<AbstractDelta<String>> patch, boolean isSkeleton, Optional<BaseMessage> reason) {
            // A change set with no delta leaves the test file as it was: nothing is written.
            written.set(written.get() || !patch.isEmpty());
          }

          @Override
          public void onWarningForMethodGroup(MethodGroup methodGroup, BaseMessage warning) {
            error.accept(warning);
          }

          @Override
          public void completeRequest(MethodGroup request, Optional<BaseMessage> message) {
            message.ifPresent(error);
          }
        });
    try (FuzzTestSession session = FuzzTestSession.create(configuration, indexPath)) {
      for (AbstractScenarioSource scenario :
          session.generateScenarios(Collections.singletonList(method))) {
        try {
          writer.generateTests(scenario.buildPlan().getTests().stream()
              .map(PlannedTest::getTestCase).collect(Collectors.toList()), group);
        } catch (BaseException e) {
          error.accept(e.getBaseMessage());
        }
      }
    }
    return finish(report, written.get());
  }

  private static Consumer<BaseMessage> reporter(
      ErrorReport report, MethodSignature signature, MessageFormatter formatter) {
    return message -> report.add(signature, new ReportedError(
        formatter.getCode(message), formatter.getSummary(message), formatter.formatDetail(message),
        formatter.getDocsSuggestion(message)));
  }

  @SneakyThrows
  private ExecutionOptions finish(ErrorReport report, boolean written) {
    if (!reportFileName.isEmpty()) {
      try (Writer out = Files.newBufferedWriter(Paths.get(reportFileName))) {
        report.writeJson(out);
      }
    }
    return new ExecutionOptions(written);
  }
}
