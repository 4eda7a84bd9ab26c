/*
 * Builds a user class loader, an index reader and a test builder from the configuration, then
 * splits a list of method references into scenarios through partitionIntoScenarios. That method
 * first loads and logs the first test's class. It then prepares Byte Buddy, loads the Spring
 * proxy, builds the dependency-injection frameworks and checks Mockito, all through the worker
 * thread. After that it loads the existing test classes and can record their edge coverage and
 * merge compiled test classes into the class loader. Last, it hands off to ScenarioBuilder with a
 * fresh timed executor. Any failure wrapped as a BaseException becomes a failed PartitionResult
 * instead of propagating. The frameworks, springProxy and timedExecutor fields are the state the
 * partition step fills in and that close later releases.
 */
package com.zalviren.fuzztest.essential;

import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.CoverConfig;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodReference;
import com.zalviren.cover.commons.reflect.MethodReferences;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.commons.system.Sandbox;
import com.zalviren.cover.commons.system.SystemChecks;
import com.zalviren.cover.compiler.SourceCompiler;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.frameworks.jersey.JerseyFramework;
import com.zalviren.cover.frameworks.mockito.MockitoFramework;
import com.zalviren.cover.frameworks.spring.SpringProxy;
import com.zalviren.cover.fuzztest.i18n.Messages;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.LogFormatting;
import com.zalviren.cover.message.limitation.TestClassDisabledMessage;
import com.zalviren.cover.message.limitation.TestClassFileMessage;
import com.zalviren.cover.runtime.UserClassLoader;
import com.zalviren.cover.runtime.classes.ClassInjector;
import com.zalviren.cover.runtime.coverage.EdgeCoverageRecorder;
import com.zalviren.cover.runtime.proxy.ProxyLoader;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.TaskQueueRunner;
import com.zalviren.cover.sandbox.execution.UserCodeExecutionPolicy;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.sandbox.execution.WorkerThread;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.cover.testing.runner.TestFrameworks;
import com.zalviren.cover.testing.runner.TestRunner;
import com.zalviren.tir2jdt.NameTemplate;
import com.zalviren.fuzztest.analysis.Registry;
import com.zalviren.fuzztest.analysis.coverage.Coverage;
import com.zalviren.fuzztest.analysis.coverage.CoverageAccumulator;
import com.zalviren.fuzztest.builder.TestBuilder;
import com.zalviren.fuzztest.frameworks.guice.GuiceFramework;
import com.zalviren.fuzztest.frameworks.spring.SpringFramework;
import com.zalviren.fuzztest.parsing.PartitionFailure;
import com.zalviren.fuzztest.parsing.ScenarioBuilder;
import com.zalviren.fuzztest.parsing.StatusTracker;
import com.zalviren.fuzztest.shared.proxy.mockito.MockitoProxy;
import com.zalviren.fuzztest.shared.proxy.spring.ApplicationContext;
import com.zalviren.index.IndexFactory;
import com.zalviren.index.IndexReader;
import com.zalviren.index.model.AnnotationDetailsResult;
import com.zalviren.tir.DependencyInjectionFramework;
import com.zalviren.tir.dependencies.scan.DependencyReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.file.PathUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

/**
 * An EssentialTestCreator object holds the user class loader, the index reader and the builders
 * used to partition {@link MethodReference}s into scenarios.
 */
@CallsUserCodeProtected
public class EssentialTestCreator implements AutoCloseable {

  private static final Logger log = LoggerFactory.getLogger(EssentialTestCreator.class);
  /**
   * One Registry shared by every instance; each constructor passes it to its TestBuilder, so
   * registrations made through one creator are visible to all others.
   */
  private static final Registry registry = new Registry();
  private final UserClassLoader userClassLoader;
  private final IndexFactory indexFactory;
  private final IndexReader indexReader;
  private final TestBuilder testBuilder;
  /**
   * Stays null until loadSpringProxy succeeds, and stays null for a project where SpringProxy.load
   * throws, so null also means "not a Spring project".
   */
  @Nullable private SpringProxy springProxy = null;
  private final StatusTracker statusTracker = new StatusTracker();
  /**
   * Null until partitionIntoScenarios reaches the point where the list is built; from then on it
   * holds an unmodifiable list, replaced on each later call.
   */
  private List<DependencyInjectionFramework> frameworks;
  private final Configuration configuration;
  /**
   * Only the constructor turns this off, from the global configuration; it is never switched back
   * on.
   */
  private boolean dataflowEnabled = true;

  /**
   * Replaced on every partitionIntoScenarios call that gets past framework setup; the previous one
   * is closed first, and the last one is closed by close().
   */
  @Nullable private SafeTimedExecutor timedExecutor;

  /**
   * Static factory; the constructor is private, so this is the only way the shown code creates an
   * instance, and no user code runs during it.
   */
  @DoesNotCallUserCode
  public static EssentialTestCreator create(Configuration configuration, String generatedPackage) {
    return new EssentialTestCreator(configuration, generatedPackage);
  }

  /**
   * Constructor for {@link EssentialTestCreator}
   *
   * @param configuration CLI configuration object, provides global settings
   */
  @DoesNotCallUserCode
  private EssentialTestCreator(Configuration configuration, String generatedPackage) {
    this.configuration = configuration;
    // The global configuration is read once here, so a later change to the dataflow setting does
    // not affect an existing creator.
    if (CoverConfig.getInstance().isDfaDisabled()) {
      log.trace("Dataflow analysis disabled with CoverProperties");
      dataflowEnabled = false;
    }
    // All three classpaths start as the same object; only the one for the class loader is filtered
    // or extended, while the index reader always gets the unchanged configured classpath.
    Classpath senseClasspath = configuration.getClasspath();
    Classpath essentialTestsClasspath = senseClasspath;
    Classpath dependencyClasspath = senseClasspath;
    // A Spring project is detected by any classpath URL whose file path contains "spring-core",
    // for example a path ending in spring-core-x.jar.
    if (Arrays.stream(senseClasspath.toUrls())
        .map(URL::getFile)
        .anyMatch(entry -> entry.contains("spring-core"))) {
      // Exclude Spring Boot Devtools from the class loader of Spring projects
      essentialTestsClasspath =
          dependencyClasspath.withFilteredPaths(
              path -> !path.toString().contains("spring-boot-devtools"));
    }
    // The launcher is added after the devtools filter, so that filter can never remove it.
    if (configuration.getLauncher().isPresent() && configuration.getLauncher().get() != null) {
      // Add the launcher to the class loader's classpath
      essentialTestsClasspath = essentialTestsClasspath.withEntries(configuration.getLauncher().get());
    }
    // Sets up class loader.
    this.userClassLoader = UserClassLoader.create(essentialTestsClasspath);

    // The reader is created eagerly and the future is awaited with get(), so construction blocks
    // until the index is ready; any of the three failures becomes an IllegalStateException that
    // aborts construction.
    try {
      this.indexFactory = IndexFactory.create();
      this.indexReader = indexFactory.createReader(generatedPackage, senseClasspath,
              configuration.getObserverMethodSpecification()).get();
    } catch (InterruptedException | ExecutionException | IOException e) {
      throw new IllegalStateException("Failed to create index reader", e);
    }

    // The test builder shares this instance's registry, index reader and class loader rather than
    // making its own.
    this.testBuilder =
        new TestBuilder(registry, configuration, indexReader, userClassLoader);
  }

  /**
   * Returns {@link List} of {@link DependencyInjectionFramework}s set up by the last call to
   * {@link #partitionIntoScenarios(List)}.
   */
  @DoesNotCallUserCode
  public final List<DependencyInjectionFramework> getFrameworks() {
    // Returns null if partitionIntoScenarios has not yet built the framework list.
    return frameworks;
  }

  /**
   * @param frameworkClass specific class of {@link DependencyInjectionFramework}
   * @param <T>            specific type of {@link DependencyInjectionFramework}
   * @return desired {@link DependencyInjectionFramework} among the currently set up frameworks
   * @throws IllegalStateException Raised when no {@link DependencyInjectionFramework} of
   *                               type {@code frameworkClass} exists.
   */
  @DoesNotCallUserCode
  public final <T extends DependencyInjectionFramework> T getFrameworkOfType(Class<T> frameworkClass)
      throws IllegalStateException {
    // Returns the first match in list order, which is Jersey, Guice, Spring, then Mockito; for
    // example a GuiceFramework lookup throws when the Guice feature was off. Requires the
    // framework list to have been built.
    return frameworks.stream()
        .filter(frameworkClass::isInstance)
        .map(frameworkClass::cast)
        .findFirst()
        .orElseThrow(
            () ->
                new IllegalStateException(
                    "No DependencyInjectionFramework of type " + frameworkClass));
  }

  @DoesNotCallUserCode
  public final Configuration getConfiguration() {
    return configuration;
  }

  @DoesNotCallUserCode
  public final TestBuilder getTestBuilder() {
    return testBuilder;
  }

  @Nullable
  @DoesNotCallUserCode
  public final SpringProxy getSpringProxy() {
    // Null before loadSpringProxy has run or when the project is not a Spring project.
    return springProxy;
  }

  @DoesNotCallUserCode
  public final UserClassLoader getUserClassLoader() {
    return userClassLoader;
  }

  @DoesNotCallUserCode
  public final IndexReader getIndexReader() {
    return indexReader;
  }

  @DoesNotCallUserCode
  public final boolean isDataflowEnabled() {
    return dataflowEnabled;
  }

  @DoesNotCallUserCode
  public final StatusTracker getStatusTracker() {
    return statusTracker;
  }

  /**
   * Partitions the input {@link MethodReference}s into scenarios, together with the coverage of
   * the existing test classes.
   *
   * <p>Delegates the building of the scenarios to {@link ScenarioBuilder}.
   *
   * @return {@link PartitionResult} for input {@link MethodReference}s, or a failed one
   */
  @CallsUserCodeProtected
  public final PartitionResult partitionIntoScenarios(final List<MethodReference> tests) {
    // The watch is reported in the finally block of the second try, so the logged time also covers
    // failed partitions.
    final StopWatch watch = StopWatch.createStarted();

    try {
      // First pass: loads the first test's class through the worker thread and logs its structure
      // at debug level. A load failure here returns a failed result before any framework setup
      // runs.
      SafeExecutor.run(
          () -> {
            if (!tests.isEmpty()) {
              // Only the class of the first test is inspected; the tests are expected to share one
              // class, as the assertion further down also assumes.
              Class<?> testClass = loadClass(tests.get(0).getBinaryClassName());
              log.debug("Class information:");
              List<Class<?>> interfaces = ReflectionUtils.getInterfaces(testClass);
              if (!interfaces.isEmpty()) {
                log.debug(
                    "  Implements: {}",
                    interfaces.stream().map(Class::toString).collect(Collectors.joining(", ")));
              }
              Class<?> superclass = testClass.getSuperclass();
              // Direct subclasses of Object are not reported, to keep the log to meaningful
              // supertypes.
              if (superclass != null && superclass != Object.class) {
                log.debug("  Extends: {}", superclass);
              }
              List<Annotation> annotations = ReflectionUtils.getAnnotations(testClass);
              if (!annotations.isEmpty()) {
                log.debug(
                    "  Class annotations: {}",
                    annotations.stream()
                        .map(Annotation::toString)
                        .collect(Collectors.joining(", ")));
              }
              log.debug(
                  "  Fields: {}",
                  ReflectionUtils.getFields(testClass).stream()
                      .map(Field::toString)
                      .collect(Collectors.joining(", ")));
              log.debug(
                  "  Constructors: {}",
                  ReflectionUtils.getConstructors(testClass).stream()
                      .map(Constructor::toString)
                      .collect(Collectors.joining(", ")));
              log.debug(
                  "  Methods: {}",
                  ReflectionUtils.getMethods(testClass).stream()
                      .map(Method::toString)
                      .collect(Collectors.joining(", ")));
            }
            // The executor takes a Callable, so a value must be returned even though only the
            // logging matters.
            return null;
          },
          WrapThrowableInBaseException.INSTANCE,
          null);
    } catch (BaseException ex) {
      // This failure carries the base message once, unlike the failure built after the second
      // pass.
      return PartitionResult.failed(
          new PartitionFailure(
              new MethodReferences(tests), userClassLoader, indexReader, ex.getBaseMessage()));
    }

    try {
      return SafeExecutor.run(
          () -> {
            // An empty list yields empty coverage and no scenarios, without touching the index or
            // loading anything.
            if (tests.isEmpty()) {
              return new PartitionResult(
                  Coverage.empty(), Collections.emptyList());
            }
            final MethodReference firstTest = tests.get(0);

            final AnnotationDetailsResult annotationDetailsResult =
                indexReader.getAnnotationDetails(firstTest.getClassNameAsClassName());
            // An index lookup error is rethrown inside the executor, so it reaches the
            // BaseException handler below as a failed result.
            if (annotationDetailsResult.error != null) {
              throw annotationDetailsResult.error;
            }

            log.trace(LogFormatting.emphasize("Selecting scenarios"));

            // The class-loader lock timeout is six times the per-method soft timeout; for example
            // a 5 second soft timeout gives 30000 ms.
            WorkerThread.setClassLoaderLockTimeoutMillis(
                6L * configuration.getPerMethodTimeouts().getSoftTimeout().toMillis());
            // Byte Buddy is prepared before Mockito is read below, so the inline mock maker agent,
            // when configured, is installed first.
            prepareByteBuddy();
            List<DependencyInjectionFramework> dependencyInjectionFrameworks =
                new ArrayList<>();
            if (configuration.getJerseyFramework().isPresent()) {
              dependencyInjectionFrameworks.add(new JerseyFramework());
            }
            if (configuration.isEnabled(Feature.GUICE)) {
              dependencyInjectionFrameworks.add(new GuiceFramework());
            }
            // The Spring proxy must be loaded before the Spring and Mockito frameworks are built:
            // MockitoFramework takes its current value directly, while SpringFramework reads it
            // later through a supplier.
            callOnWorkerThread(
                () -> {
                  loadSpringProxy();
                  return null;
                });

            // The proxy loader is created once and captured by the suppliers, so SpringFramework
            // resolves the Mockito and Reactor proxies lazily each time it asks.
            final ProxyLoader mocks = ProxyLoader.create(userClassLoader);
            dependencyInjectionFrameworks.add(
                new SpringFramework(
                    () -> springProxy,
                    () -> mocks.getMockitoProxy().orElse(null),
                    () -> mocks.getReactorFactory().orElse(null),
                    configuration.getMessageFormatter(),
                    userClassLoader));
            if (configuration.isEnabled(Feature.MOCKITO_DI)) {
              dependencyInjectionFrameworks.add(
                  new MockitoFramework(userClassLoader, springProxy));
            }
            frameworks = Collections.unmodifiableList(dependencyInjectionFrameworks);

            // Initialises Mockito on the worker thread and reports whether the inline mock maker
            // is loaded
            callOnWorkerThread(
                () -> {
                  // The result is only logged; nothing here stores whether the inline mock maker
                  // is present.
                  DependencyReader dependencyReader =
                      new DependencyReader(userClassLoader);
                  Optional<MockitoProxy> maybeMockito = dependencyReader.findMockito();

                  if (maybeMockito.isPresent()) {
                    try (UserCodeExecutionPolicy.RelaxPermissionsForMockitoInitialization
                        ignored = new UserCodeExecutionPolicy.RelaxPermissionsForMockitoInitialization()) {
                      boolean isInlineAvailable =
                          maybeMockito.get().isInlineMockMakerLoaded();
                      log.trace("Is Mockito Inline Mock Maker Available? {}", isInlineAvailable);
                    }
                  }

                  return null;
                });

            // The template is parsed once and reused for every name mapping in this pass and in
            // collectClassFiles.
            final NameTemplate classNamer =
                NameTemplate.parse(configuration.getClassScheme(), NameTemplate.Purpose.ClassName);
            // Test classes loaded from the source names of the classes of all tests
            final IndexReader indexReader = this.indexReader;
            // Maps each test to its test class source name, keeps one per name, and loads it. For
            // example, three tests of com.example.Foo load one class. Classes that fail to load
            // are logged and dropped, so this set may be empty.
            final Set<Class<?>> testClasses =
                tests.stream()
                    .map(MethodReference::getClassNameAsClassName)
                    .map(className -> toSourceName(classNamer, className, indexReader))
                    .distinct()
                    .map(
                        className -> {
                          try {
                            return loadClass(className);
                          } catch (Exception e) {
                            log.trace("Failed to load test class {}", className);
                            return null;
                          }
                        })
                    .filter(Objects::nonNull)
                    .collect(StreamCollectors.toSet());

            // The first test's package is the one used when injecting merged class files.
            final String packageName = tests.get(0).getPackage();
            Coverage coverage;
            final CoverageAccumulator partitionCoverage =
                new CoverageAccumulator();
            // System checks run before the runner is created and again after each test class run,
            // so a failing check aborts between runs.
            SystemChecks.perform();
            final TestRunner testRunner =
                TestFrameworks.of(configuration.getTestFramework()).getRunner(userClassLoader);

            // Coverage is collected only when this feature is enabled; otherwise it is empty. The
            // recorder keeps only edges of the given tests, and both resources close in reverse
            // order after the loop.
            if (configuration.isEnabled(Feature.NEW_DIFFBLUE_COVERAGE_ONLY)) {
              SystemChecks.perform();
              // Collect execution data
              try (EdgeCoverageRecorder edgeCoverageRecorder =
                      new EdgeCoverageRecorder(tests::contains);
                  final Sandbox sandbox =
                      new Sandbox(userClassLoader); ) {
                for (Class<?> c : testClasses) {
                  // Each existing test class runs in full, and individual results are ignored;
                  // only the coverage they produce matters.
                  testRunner.run(c, null, result -> {});
                  SystemChecks.perform();
                  // Path counters are read after every class, so the accumulator sums coverage
                  // across all test classes run.
                  partitionCoverage.add(EdgeCoverageRuntime.getPathCounters());
                }
                coverage = Coverage
                    .of(partitionCoverage, edgeCoverageRecorder.getCoverage());
              }
            } else {
              coverage = Coverage.empty();
            }
            // States the one-test-class rule; this check only fires when the JVM runs with
            // assertions enabled.
            assert (testClasses.size() <= 1) : "There should be at most one test class";
            // Should never have disabled tests to consider here
            if (testClasses.stream().anyMatch(testRunner::isDisabled)) {
              throw new BaseException(
                  new TestClassDisabledMessage(
                      ClassName.fromClass(testClasses.iterator().next())));
            }

            // When merging into existing tests, collect the class files of the test classes,
            // compiling their sources where needed, and load them into the test class loader
            if (configuration.isEnabled(Feature.MERGE_INTO_EXISTING_TESTS)) {
              // Temporary output directory for class files, deleted on exit
              final Path fuzztestOutputDir = Files.createTempDirectory("diffblue-");
              // The directory is removed at JVM exit, not at the end of this call, so files placed
              // in it stay available while the injected classes are in use.
              PathUtils.deleteOnExit(fuzztestOutputDir);
              final Set<File> javaFiles =
                  collectClassFiles(
                      tests,
                      classNamer,
                      configuration.getTestOutputDirectory(),
                      fuzztestOutputDir,
                      configuration.getClasspath(),
                      configuration.getComplianceLevel(),
                      this.indexReader);

              // Now load into the test class loader
              ClassInjector.inject(
                  userClassLoader, packageName, javaFiles);
            }

            // Closing the previous executor stops a second call from leaving the first one's
            // workers running.
            if (timedExecutor != null) {
              timedExecutor.close();
            }
            timedExecutor = new SafeTimedExecutor(TaskQueueRunner::new);
            // The builder receives this creator, so it reads the frameworks, Spring proxy, test
            // builder and status tracker set up above.
            ScenarioBuilder scenariosBuilder = new ScenarioBuilder(this);
            List scenarios = scenariosBuilder.build(timedExecutor, tests);
            return new PartitionResult(coverage, scenarios);
          },
          WrapThrowableInBaseException.INSTANCE,
          null);
    } catch (BaseException e) {
      // This failure passes the base message twice, unlike the failure built after the first pass.
      return PartitionResult.failed(
          new PartitionFailure(
              new MethodReferences(tests),
              userClassLoader,
              indexReader,
              e.getBaseMessage(),
              e.getBaseMessage()));
    } finally {
      log.trace("CreateEssentialTests.partitionIntoScenarios(..) completed in {}", watch);
    }
  }

  @DoesNotCallUserCode
  @VisibleForTesting
  private static Set<File> collectClassFiles(
      List<MethodReference> tests,
      NameTemplate classNamer,
      Path buildOutputDir,
      Path fuzztestOutputDir,
      Classpath classpath,
      ComplianceLevel complianceLevel,
      IndexReader indexReader) {
    // A set of source names, so tests sharing a class yield one entry.
    final Set<String> classSourceNames =
        tests
            .stream()
            .map(MethodReference::getClassNameAsClassName)
            .map(className -> toSourceName(classNamer, className, indexReader))
            .collect(StreamCollectors.toSet());

    // This class loader is only used to look up existing class files on the test classpath; no
    // class is loaded through it.
    final ClassLoader cl = new URLClassLoader(classpath.testClasspathToUrls());
    Set<File> sourceFiles = new LinkedHashSet<>();
    Set<File> compiledFiles = new LinkedHashSet<>();
    URL targetDir;
    try {
      URL[] urls = classpath.testClasspathToUrls();
      // Newly compiled classes go to the first test classpath entry, or to the temporary directory
      // when the test classpath is empty.
      targetDir = urls.length > 0 ? urls[0] : fuzztestOutputDir.toUri().toURL();
    } catch (MalformedURLException e) {
      throw new BaseException(new TestClassFileMessage("Could not find test classpath", null));
    }
    for (String sourceClassName : classSourceNames) {
      // For example com.example.FooTest gives com/example/FooTest.class on a Unix file system, the
      // URL form always uses '/', and the source path ends in .java.
      String classFile = sourceClassName.replace(".", File.separator) + ".class";
      String classNameAsUrl = sourceClassName.replace(".", "/") + ".class";
      String sourceFile = sourceClassName.replace(".", File.separator) + ".java";
      // Three cases: the class file is already on the test classpath; its source exists in the
      // build output and is compiled; or neither, and a path in the temporary directory is used.
      URL resource = cl.getResource(classFile);
      if (resource == null) {
        // The source path is resolved against the test output directory passed by the caller.
        File jdtCompiledSourceFile = buildOutputDir.resolve(sourceFile).toFile();
        if (jdtCompiledSourceFile.exists()) {
          // The source is compiled later into the first test classpath entry
          sourceFiles.add(jdtCompiledSourceFile);
          try {
            // The class file path is recorded now, before it exists; it is only written by the
            // single compile call after the loop.
            compiledFiles.add(new File(targetDir.toURI().resolve(classNameAsUrl)));
          } catch (URISyntaxException ex) {
            throw new BaseException(
                new TestClassFileMessage(
                    "Could not convert classpath URL to URI: " + targetDir, sourceClassName));
          }
        } else {
          // Only the simple name is kept, so com.example.FooTest maps to FooTest.class directly in
          // the temporary directory. The file is not created here, only marked for deletion at
          // exit.
          int innerIndex = sourceClassName.lastIndexOf(".");
          File compiledClassFile =
              Paths.get(
                      fuzztestOutputDir
                          .resolve(
                              (innerIndex == -1
                                      ? sourceClassName
                                      : sourceClassName.substring(innerIndex + 1))
                                  + ".class")
                          .toString())
                  .toFile();
          compiledClassFile.deleteOnExit();
          compiledFiles.add(compiledClassFile);
        }
      } else {
        try {
          // A class file found on the test classpath is used as it is, with no compilation.
          compiledFiles.add(new File(resource.toURI()));
        } catch (URISyntaxException ex) {
          throw new BaseException(
              new TestClassFileMessage(
                  "Could not convert class file URL to URI: " + resource, sourceClassName));
        }
      }
    }
    // All pending sources are compiled in one call after every name has been classified, so the
    // compiler sees them together.
    if (!sourceFiles.isEmpty()) {
      try {
        SourceCompiler.compile(
            classpath, sourceFiles, Paths.get(targetDir.toURI()), complianceLevel);
      } catch (URISyntaxException ex) {
        throw new BaseException(
            new TestClassFileMessage(
                "Could not convert classpath URL to URI for compilation: " + targetDir, null));
      }
    }
    // Returns class file paths in the order the source names were iterated, including the ones the
    // compile step has just produced.
    return compiledFiles;
  }

  @VisibleForTesting
  @DoesNotCallUserCode
  private static String toSourceName(
      NameTemplate classNamer, ClassName className, IndexReader indexReader) {
    // Filled in by the assignment inside the condition below; it is only read when the index
    // reported a name.
    Optional<String> simpleSourceName;
    // The simple source name from the index is preferred. Without one, the class name template derives it. A
    // class with no package gets no prefix, e.g. "com.example" and "FooTest" give
    // "com.example.FooTest".
    if (indexReader != null
        && (simpleSourceName = indexReader.getAnnotationDetails(className).getSimpleSourceName())
            .isPresent()) {
      // If index exist, query it for accurate answer
      return ClassName.of(className.getPackageName().orElse(""), simpleSourceName.get())
          .getSourceName();
    }
    // Fallback when no index is given or it has no name: only the outermost simple class name
    // fills CLASS_NAME, so com.example.Foo and com.example.Foo$Inner map to the same test class
    // name.
    return (className.getPackageName().isPresent() ? className.getPackageName().get() + "." : "")
        + classNamer.instantiate(Collections.singletonMap(
            "CLASS_NAME", className.getOutermostClassName().getSimpleClassName()));
  }

  /**
   * Closer for {@link EssentialTestCreator}
   */
  @DoesNotCallUserCode
  @Override
  public void close() {
    // The index factory is closed first and the class loader last, after the executor that may
    // still run code through it.
    indexFactory.close();
    if (timedExecutor != null) {
      timedExecutor.close();
    }
    try {
      userClassLoader.close();
    } catch (IOException e) {
      // A failure to close the class loader is only logged, so close() itself never throws it.
      log.trace(Messages.failed_to_close_user_classloader, e);
    }
  }

  /** Purely Spring Lite related. */
  @CallsUserCodeUnprotected
  private void loadSpringProxy() {
    // Once a proxy is loaded, later calls do nothing; after a failed load the field stays null, so
    // each later call tries again.
    if (springProxy == null) {
      log.trace(LogFormatting.emphasize("Loading Spring Lite proxy"));
      try {
        springProxy = SpringProxy.load(userClassLoader);
        log.trace("Done, Spring proxy loaded");
      } catch (BaseException ex) {
        log.trace("Done, this is not a Spring project: {}", ex.getMessage());
      }
    }
  }

  private ApplicationContext getApplicationContext(Class<?> testClass) {
    Callable<ApplicationContext> task =
        () -> {
          loadSpringProxy();
          return springProxy.getApplicationContext(testClass);
        };
    return callOnWorkerThread(task);
  }

  /**
   * Installs the Byte Buddy agent when the user's Mockito configuration selects the inline mock
   * maker.
   */
  @CallsUserCodeProtected
  private void prepareByteBuddy() {
    // Runs on the worker thread under relaxed permissions, and the resource stream is closed with
    // them when the block ends.
    callOnWorkerThread(
        () -> {
          try (UserCodeExecutionPolicy.RelaxPermissionsForByteBuddyInitialization
                  ignored = new UserCodeExecutionPolicy.RelaxPermissionsForByteBuddyInitialization();
              final InputStream is =
                  userClassLoader.getResourceAsStream(
                      "mockito-extensions/org.mockito.plugins.MockMaker")) {
            if (is != null) {
              // The whole resource is read and trimmed before comparing it with the two names that
              // select the inline mock maker.
              String entry = IOUtils.toString(is, StandardCharsets.UTF_8).trim();
              // Trimmed, so surrounding whitespace or a trailing newline in the resource still
              // matches.
              if ("mock-maker-inline".equals(entry)
                  || "org.mockito.internal.creation.bytebuddy.InlineByteBuddyMockMaker"
                      .equals(entry)) {
                // The inline mock maker is configured: install the Byte Buddy agent
                Class<?> bbAgent = Class.forName("net.bytebuddy.agent.ByteBuddyAgent");
                // The agent is reached only by reflection, so this code has no compile-time
                // dependency on Byte Buddy; a missing class or method falls into the silent catch
                // below.
                Method installMethod = bbAgent.getMethod("install");
                installMethod.invoke(null);
              }
            }
          } catch (IllegalStateException ise) {
            // An IllegalStateException is logged as a warning; reflection and I/O failures are
            // dropped without logging, and in every case the partition carries on.
            log.warn(Messages.failed_to_initialise_byte_buddy, ise);
          } catch (ReflectiveOperationException | IOException e) {
            // Ignored: Byte Buddy is left uninitialised
          }
          return null;
        });
  }

  @CallsUserCodeProtected
  private Class<?> loadClass(String className) {
    return callOnWorkerThread(
        () -> {
          try {
            // Initialisation is requested, so the class's static initialisers run here on the
            // worker thread. Both exceptions and linkage errors are diagnosed together with the
            // security manager's recorded violations.
            return Class.forName(className, true, userClassLoader);
          } catch (Exception | LinkageError ex) {
            throw new BaseException(
                LimitationExceptionUtil.diagnoseClassLoadingException(
                    ex, UserCodeSecurityManager.INSTANCE.getViolations()));
          }
        });
  }

  @CallsUserCodeProtected
  private <T> T callOnWorkerThread(Callable<T> task) {
    // Every user-code call in this class goes through this one method, which runs the task on the
    // worker thread with the user class loader.
    return WorkerThread.callWorkerThread(userClassLoader, task);
  }
}
