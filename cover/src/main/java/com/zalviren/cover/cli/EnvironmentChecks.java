package com.zalviren.cover.cli;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.messages.ClientType;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.reflect.ModuleDescriptor;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ChecksBuilder;
import com.zalviren.cover.config.ConfigDetector;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.config.ProgressListener;
import com.zalviren.cover.dependencyrules.FactErrorRule;
import com.zalviren.cover.dependencyrules.RulesFilesRecommendation;
import com.zalviren.cover.dependencyrules.SandboxingDisabledRule;
import com.zalviren.cover.dependencyrules.TraceDirectoryRecommendation;
import com.zalviren.cover.dependencyrules.UnsupportedJavaVersionRule;
import com.zalviren.cover.detection.ConfigurationWriter;
import com.zalviren.cover.detection.DetectorBase;
import com.zalviren.cover.detection.DomainRulesDetector;
import com.zalviren.cover.detection.IndexLoader;
import com.zalviren.cover.detection.JdkPresenceChecker;
import com.zalviren.cover.detection.TraceDirectoryDetector;
import com.zalviren.cover.detector.JavaVersionDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.detector.ProgressInfoMessage;
import com.zalviren.cover.message.environment.EnvironmentChecksMessage;
import com.zalviren.cover.report.EnvironmentChecksSummary;
import com.zalviren.cover.utils.DefaultConfiguration;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * The environment checks that {@code --check-only} runs on the project in the working directory
 * instead of writing tests: the checks of every group on its CLASSPATH, the options' facts (as the
 * option detectors set them) and what the program's detectors derive from them. The warnings and
 * errors are printed as they are reported, then the detected versions and the summary; an error
 * ends the run with {@link EnvironmentChecksMessage}.
 */
final class EnvironmentChecks extends ChecksBuilder<Facts> {
  /** The options' facts that no option detector sets. */
  private static final List<Fact<?>> OTHER_OPTIONS = Arrays.asList(CommonsFacts.SPECIFIED_CHECK_ONLY,
      CommonsFacts.SPECIFIED_ENABLE_ANALYZER_SERVICE, CommonsFacts.SPECIFIED_ANALYZER_SERVICE_RESTART_FREQUENCY,
      CommonsFacts.SPECIFIED_ENABLE_COVERAGE_REPORTS, CommonsFacts.SPECIFIED_ENABLE_REPORT,
      CommonsFacts.SPECIFIED_ENABLE_PREFLIGHT_TEST_EXECUTION, CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_COMMAND,
      CommonsFacts.SPECIFIED_PREFLIGHT_TEST_EXECUTION_TIMEOUT);

  private EnvironmentChecks(final Facts options, final Path workingDirectory, final Classpath classpath,
      final MessageFormatter formatter) {
    super(() -> formatter, new Printer(formatter), Optional::of, ChecksBuilder::collectVersions);
    withBasicChecks();
    withBuildChecks();
    withDependencyChecks();
    withFrameworkChecks();
    withMockingChecks();
    withFileOptions(CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE.find(options).get(),
        CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE.find(options).get(), Optional.empty(), Optional.empty(),
        CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR.find(options).get());
    withVerbose(CommonsFacts.SPECIFIED_STRICT_MODE.isTrue(options));
    addCheck(new ConfigurationWriter(Collections.emptyList(),
        CommonsFacts.SPECIFIED_SANDBOXING_ENABLED.isTrue(options),
        CommonsFacts.SPECIFIED_COVER_ALL_ENUMS.isTrue(options), DefaultConfiguration.FUZZING_ITERATIONS,
        CommonsFacts.SPECIFIED_KEEP_NON_COMPILING_TESTS.isTrue(options),
        CommonsFacts.SPECIFIED_KEEP_NONDETERMINISTIC_TESTS.isTrue(options),
        CommonsFacts.SPECIFIED_KEEP_PARTIAL_TESTS.isTrue(options),
        CommonsFacts.SPECIFIED_KEEP_TESTS_WITHOUT_ASSERTIONS.isTrue(options),
        CommonsFacts.SPECIFIED_KEEP_TESTS_WITH_VIOLATIONS.isTrue(options),
        CommonsFacts.SPECIFIED_KEEP_THROWING_TESTS.isTrue(options),
        CommonsFacts.SPECIFIED_PER_METHOD_TIMEOUTS.find(options).get(),
        CommonsFacts.SPECIFIED_SKELETON_TESTS_AS_FALLBACK.isTrue(options),
        CommonsFacts.SPECIFIED_SKELETON_TESTS_ONLY.isTrue(options), Collections.emptyList(), Collections.emptyList(),
        CommonsFacts.SPECIFIED_SPRING_INTEGRATION_TESTS.isTrue(options), Collections.emptyList(),
        Collections.emptyList(), Collections.emptyList(), DefaultConfiguration.ENABLE_MOCKS, Collections.emptyList(),
        CommonsFacts.SPECIFIED_INLINE_ACT_INTO_ASSERT.isTrue(options),
        CommonsFacts.SPECIFIED_INLINE_ARRANGE_INTO_ACT_ASSERT.isTrue(options),
        CommonsFacts.SPECIFIED_INLINE_CHAINED_MEMBER_ACCESSES.isTrue(options),
        CommonsFacts.SPECIFIED_INLINE_CONSTRUCTORS.isTrue(options),
        CommonsFacts.SPECIFIED_INLINE_IMMEDIATE_VALUES.isTrue(options),
        CommonsFacts.SPECIFIED_JOIN_SIMPLE_TESTS.isTrue(options),
        CommonsFacts.SPECIFIED_SHOW_SECTION_COMMENTS.isTrue(options),
        CommonsFacts.SPECIFIED_STOP_ON_FIRST_SUCCESS.isTrue(options), DefaultConfiguration.ENABLE_SPRING_TESTS));
    addCheck(new TraceDirectoryDetector(CommonsFacts.SPECIFIED_ENABLE_TRACE.isTrue(options), Optional.empty()));
    addCheck(new Project(options, workingDirectory, classpath));
    addCheck(new IndexLoader(new ModuleDescriptor(String.valueOf(workingDirectory.getFileName()),
        workingDirectory.toString(), workingDirectory.resolve(DefaultConfiguration.TEST_OUTPUT_DIRECTORY))));
    addCheck(new DomainRulesDetector());
    addCheck(new JdkPresenceChecker());
    addReporter(new JavaVersionDetector());
    addValidator(new SandboxingDisabledRule());
    addValidator(new TraceDirectoryRecommendation());
    addValidator(new RulesFilesRecommendation());
    addValidator(new FactErrorRule());
    addValidator(new UnsupportedJavaVersionRule());
  }

  /** Runs the checks on the project in the working directory, with the options of {@code main}. */
  static void check(final Main main) {
    final MessageFormatter formatter = ClientType.COMMAND_LINE.getMessageFormatter();
    final Path workingDirectory = DefaultConfiguration.getDefaultWorkingDirectory();
    final Classpath classpath =
        Classpath.parseClasspath(Optional.ofNullable(System.getenv("CLASSPATH")).orElse(""));
    try (ConfigDetector<Facts> detector =
             new EnvironmentChecks(main.options, workingDirectory, classpath, formatter).build()) {
      detector.detect();
      System.out.println();
      detector.getFormattedValues().forEach((name, version) -> System.out.println(name + ": " + version));
      EnvironmentChecksSummary.printSummary(detector, System.out::println, System.out::println,
          System.out::println, System.out::println, formatter);
      if (!detector.getErrors().isEmpty()) {
        throw new BaseException(new EnvironmentChecksMessage());
      }
    }
  }

  /** Prints each warning and error as the checks report it. */
  static final class Printer implements ProgressListener {
    private final MessageFormatter formatter;

    Printer(final MessageFormatter formatter) {
      this.formatter = formatter;
    }

    @Override
    public void reportProgress(final Fact<?> fact, final ProgressInfoMessage message) {}

    @Override
    public void reportDone(final Fact<?> fact, final ProgressInfoMessage message) {}

    @Override
    public void addWarning(final Fact<?> fact, final Optional<BaseMessage> progress, final BaseMessage message) {
      System.out.println("Warning: " + fact.getName() + ": " + formatter.format(message));
    }

    @Override
    public void addError(final Fact<?> fact, final Optional<BaseMessage> progress, final BaseMessage message) {
      System.out.println("Error: " + fact.getName() + ": " + formatter.format(message));
    }
  }

  /**
   * What the command line gives of the project: its class path (the CLASSPATH variable), its
   * working directory, no build system (so no build system setup), the Java version that runs the
   * program (which also compiles and runs the tests), no Android manifest, a valid module, and
   * the options' facts that no option detector sets.
   */
  private static final class Project extends DetectorBase {
    private final Facts options;
    private final Path workingDirectory;
    private final Classpath classpath;

    Project(final Facts options, final Path workingDirectory, final Classpath classpath) {
      super(builder().provides(CommonsFacts.SELECTED_CLASSPATH, CommonsFacts.SPECIFIED_WORKING_DIRECTORY,
          ConfigurationKeys.BUILD_SYSTEM_NAME, ConfigurationKeys.BUILD_SYSTEM, ConfigurationKeys.JAVA_VERSION,
          CommonsFacts.DETECTED_ANDROID_MANIFEST, ConfigurationKeys.MODULE_IS_VALID)
          .provides(OTHER_OPTIONS.toArray(new Fact<?>[0])));
      this.options = options;
      this.workingDirectory = workingDirectory;
      this.classpath = classpath;
    }

    @Override
    protected void execute(final Facts facts, final Object listener) {
      CommonsFacts.SELECTED_CLASSPATH.set(facts, classpath);
      CommonsFacts.SPECIFIED_WORKING_DIRECTORY.set(facts, workingDirectory);
      ConfigurationKeys.BUILD_SYSTEM_NAME.set(facts, BuildTool.UNKNOWN);
      ConfigurationKeys.BUILD_SYSTEM.markNotDetected(facts);
      ConfigurationKeys.JAVA_VERSION.set(facts, JavaVersion.parseString(System.getProperty("java.version")));
      CommonsFacts.DETECTED_ANDROID_MANIFEST.set(facts, false);
      ConfigurationKeys.MODULE_IS_VALID.set(facts, true);
      for (final Fact<?> option : OTHER_OPTIONS) {
        copy(option, facts);
      }
    }

    private <T> void copy(final Fact<T> option, final Facts facts) {
      final Optional<T> value = option.find(options);
      if (value.isPresent()) {
        option.set(facts, value.get());
      } else {
        option.markNotUserSupplied(facts);
      }
    }
  }
}
