package com.zalviren.cover.cli;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.analysis.IndexReader;
import com.zalviren.cover.analysis.driver.DummyAnalysisEngine;
import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.commons.messages.MessageVisibility;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.cover.commons.reflect.ModuleDescriptor;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.detection.TraceDirectoryDetector;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.generation.AnalyticsReporter;
import com.zalviren.cover.generation.ClassTask;
import com.zalviren.cover.generation.CompositeListener;
import com.zalviren.cover.generation.GenerationListener;
import com.zalviren.cover.generation.GenerationRunner;
import com.zalviren.cover.generation.SessionContext;
import com.zalviren.cover.launcher.FilteringClassLoader;
import com.zalviren.cover.launcher.LoadingPolicy;
import com.zalviren.cover.launcher.Packages;
import com.zalviren.cover.logging.LogFiles;
import com.zalviren.cover.logging.LogLevel;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.report.ReportingTestGenerationListener;
import com.zalviren.cover.report.StructuredReportManager;
import com.zalviren.cover.report.StructuredReportingTestGenerationListener;
import com.zalviren.cover.report.TestGenerationReportManager;
import com.zalviren.cover.report.TextualReportGenerator;
import com.zalviren.cover.report.VerboseTextualReportManager;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.zalviren.cover.verify.IsolatedTestRunner;
import com.zalviren.cover.verify.LazyTestRunner;
import com.zalviren.intellij.plugin.combiner.PluginCombiner;
import com.zalviren.intellij.plugin.context.PluginContext;

import io.github.classgraph.ClassGraph;
import io.github.classgraph.ScanResult;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * The session that {@link Main} starts after the licence check: the tests for the entry points are
 * written by the analysis engine, verified, combined with the project's test classes, and
 * reported.
 */
final class Session {
  private static final Logger LOGGER = LoggerFactory.getLogger(Session.class);

  private Session() {}

  /**
   * The session for the entry points, on the project in the working directory: its class path is
   * the CLASSPATH environment variable (as the environment check reads it; its directories are the
   * code under test), its configuration has
   * the options' facts as Configuration reads them, its tests go to the default test source
   * directory, verified and combined with the test classes there (with REPLACE, taking their
   * place), and the run ends with the textual report in the log and the structured report in the
   * reports directory.
   */
  static void writeTests(final Main main)
      throws IOException, InterruptedException, ExecutionException {
    final Path workingDirectory = DefaultConfiguration.getDefaultWorkingDirectory();
    final Classpath entries =
        Classpath.parseClasspath(Optional.ofNullable(System.getenv("CLASSPATH")).orElse(""));
    // The project's classes are the class path's directories; its jars are libraries.
    final Classpath classpath = Classpath.buildClasspath().withFullEntries(entries.toPaths())
        .withCodeUnderTestEntries(entries.stream().filter(Files::isDirectory).toArray(Path[]::new));
    Configuration configuration = Configuration.buildConfiguration(workingDirectory, classpath)
        .withTestOutputDirectory(workingDirectory.resolve(DefaultConfiguration.TEST_OUTPUT_DIRECTORY))
        .withObserverMethodSpecification(new MethodSpecification(main.excludedObservers))
        .withComplianceLevel(ComplianceLevel.parseJavaVersion(System.getProperty("java.version"))
            .orElse(ComplianceLevel.getDefault()))
        .withSpecifiedFacts(main.options);
    if (configuration.isEnabled(Feature.TRACE)) {
      // The trace directory that the environment checks derive for --enable-trace (the default
      // trace directory, which must exist); without one the run ends with the check's failure.
      final Facts trace = new Facts();
      new TraceDirectoryDetector(true, Optional.empty())
          .detect(trace, new EnvironmentChecks.Printer(configuration.getMessageFormatter()));
      CommonsFacts.SPECIFIED_TRACE_DIRECTORY.getError(trace).ifPresent(e -> {
        throw (BaseException) e;
      });
      configuration = configuration.withSpecifiedFacts(trace);
    }
    if (DefaultConfiguration.ENABLE_TEST_VERIFICATION) {
      configuration = configuration.withEnabled(Feature.VERIFICATION);
    }
    try (IndexReader indexes = IndexReader.open();
         SessionContext session = new SessionContext(configuration)) {
      final AnalysisBackend index = indexes.read(configuration.getTestOutputDirectory(), classpath,
          configuration.getObserverMethodSpecification()).get();
      session.setModule(new ModuleDescriptor(String.valueOf(workingDirectory.getFileName()),
          workingDirectory.toString(), configuration.getTestOutputDirectory()));
      session.setMethods(methods(main.entryPoints, classpath, index));
      session.setOutputPath(configuration.getTestOutputDirectory());
      session.setAnalyzerService(index);
      // --dummy analyzes with the dummy engine's scenario that yields a test.
      session.setDummy(main.dummy ? DummyAnalysisEngine.Scenario.SUCCESS_ONE_RESULT.name() : null);
      session.setLogger(LogFiles.getUserInterfaceLogFiles());
      final PluginContext host = new PluginContext();
      session.setCombiner(new PluginCombiner(host));
      // The tests being verified are compiled into the session's cache and run from there.
      session.setCachedPath(Files.createTempDirectory("cover-tests"));
      final Classpath testClasspath = classpath.withFullEntries(session.getCachedPath());
      final TestFrameworkSetting framework = configuration.getTestFramework();
      session.setGenerator(new LazyTestRunner(() -> new IsolatedTestRunner(
          new URLClassLoader(testClasspath.toUrls(), programContracts()), framework)));
      final MessageFormatter formatter = configuration.getMessageFormatter();
      final TestGenerationReportManager reports = new TestGenerationReportManager();
      final StructuredReportManager structuredReport = new StructuredReportManager(
          String.valueOf(Main.class.getPackage().getImplementationVersion()),
          String.join(" ", main.entryPoints), ZonedDateTime.now(), reports, formatter);
      // Without merging (REPLACE), a test class the session writes takes the place of the one there.
      final boolean merge = configuration.isEnabled(Feature.MERGE_INTO_EXISTING_TESTS);
      final Set<Path> written = ConcurrentHashMap.newKeySet();
      final CompositeListener listeners = new CompositeListener()
          .addListener(new AnalyticsReporter(TelemetrySink.OFFLINE, reports, formatter,
              configuration.isEnabled(Feature.SKELETON_TESTS_ONLY)))
          .addListener(new ReportingTestGenerationListener(new VerboseTextualReportManager() {
            @Override
            protected void logAt(LogLevel level, String message, MessageVisibility visibility) {
              LOGGER.info(message);
            }
          }, new TextualReportGenerator(session.getMethods(), reports, formatter)))
          .addListener(new StructuredReportingTestGenerationListener(structuredReport))
          .addListener(new GenerationListener() {
            @Override
            public void onClassStarted(final ClassTask task) {
              final Path file = session.getTestOutputDirectory()
                  .resolve(session.getCombiner().resolve(task.getDisplayName()));
              write(task, file, !merge && written.add(file));
            }

            @Override
            public void error(final String message, final String reason) {
              LOGGER.error(message + ": " + reason);
            }
          });
      new GenerationRunner()
          .createTask(session, null, TelemetrySink.OFFLINE, host, listeners, session.getLogger())
          .run();
      final Path reportFile = DefaultConfiguration.getDiffblueDirectory(workingDirectory)
          .resolve(DefaultConfiguration.DIFFBLUE_REPORTS_DIR)
          .resolve(DefaultConfiguration.DIFFBLUE_REPORT_LOCATION);
      Files.createDirectories(reportFile.getParent());
      try (FileOutputStream out = new FileOutputStream(reportFile.toFile())) {
        structuredReport.writeReport(out);
      }
    }
  }

  /**
   * The methods of the entry points: each method named, and the methods of each class named or in
   * a package named.
   */
  private static List<MethodIdentifier> methods(
      final List<String> entryPoints, final Classpath classpath, final AnalysisBackend index) {
    final List<MethodIdentifier> methods = new ArrayList<>();
    try (ScanResult scan = new ClassGraph().enableClassInfo().ignoreClassVisibility()
        .overrideClasspath(Arrays.stream(classpath.toPaths()).filter(classpath::isCodeUnderTest)
            .collect(Collectors.toList())).scan()) {
      for (final String entryPoint : entryPoints) {
        if (entryPoint.contains(":")) {
          methods.add(MethodIdentifier.parse(entryPoint));
        } else {
          scan.getAllClasses().getNames().stream()
              .filter(name -> name.equals(entryPoint) || name.startsWith(entryPoint + "."))
              .forEach(name -> methods.addAll(index.findMethods(name)));
        }
      }
    }
    return methods;
  }

  /**
   * What the tests' class loader takes from the program, as the launcher's loading policy places
   * it: the standard library and the contracts of the shared jar (which the isolation jar's
   * framework factories implement); nothing else.
   */
  private static ClassLoader programContracts() {
    return new FilteringClassLoader(new URL[0], Session.class.getClassLoader()) {
      @Override
      public LoadingPolicy findPolicy(final String name) {
        return Packages.STANDARD_LIBRARY.test(name) || Packages.SHARED_JAR.test(name)
            ? LoadingPolicy.DELEGATE_ONLY
            : LoadingPolicy.DO_NOT_LOAD;
      }

      // Nor the program's resources: its logback.xml, which names the program's appenders, would
      // configure the logging of a Spring Boot test's context.
      @Override
      public URL getResource(final String name) {
        return ClassLoader.getPlatformClassLoader().getResource(name);
      }

      @Override
      public Enumeration<URL> getResources(final String name) throws IOException {
        return ClassLoader.getPlatformClassLoader().getResources(name);
      }
    };
  }

  /** Writes the test class that a class task merged its tests into, in place of the file there if asked. */
  private static void write(final ClassTask task, final Path file, final boolean replace) {
    try {
      if (replace) {
        Files.deleteIfExists(file);
      }
      final String source = task.getAnalysis().apply(task.getDisplayName()).getDocument().get();
      Files.createDirectories(file.getParent());
      Files.write(file, source.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      task.setError(e);
    }
  }
}
