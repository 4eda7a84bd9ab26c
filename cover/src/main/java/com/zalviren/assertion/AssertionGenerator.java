/*
 * Turns an AssertionConfig into suggested assertions in a fixed order: build a class loader from
 * the classpaths, read the target method's bytecode and its local variables at the requested line,
 * open the class index, instrument the class file, run the test on a worker thread, then hand the
 * recorded values to AssertionSynthesizer. JUnit failures end early with an error result, and a
 * run that recorded nothing ends with an empty one. The one class loader is shared by every step
 * and, with the index, is closed in a finally block whatever the outcome.
 */
package com.zalviren.assertion;

import com.zalviren.assertion.instrumentation.InstrumentedClass;
import com.zalviren.assertion.instrumentation.LocalVariableRecorder;
import com.zalviren.assertion.utils.LineInVariableTable;
import com.zalviren.assertion.utils.VariableInfo;
import com.zalviren.cover.config.WatchConfiguration;
import com.zalviren.cover.instrumentation.TransientClassLoader;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.runner.Runner;
import com.zalviren.indexer.ClassRepository;
import com.zalviren.indexer.DirectoryWatcher;
import com.zalviren.util.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Stream;

import javassist.bytecode.MethodInfo;

import lombok.SneakyThrows;

import org.slf4j.Logger;

/** Orchestrate the core functionality of the assertion generation API. */
public class AssertionGenerator {
  private static final Logger logger = LoggerFactory.getLogger(AssertionGenerator.class);

  /** Creates our class loader based on the AssertionConfig provided. */
  private static TransientClassLoader createClassLoader(
      Iterable<String> fullClasspath, Iterable<String> applicationClasspath)
      throws AnalysisException {
    // Any failure converting a path to a URL is wrapped in AnalysisException, so callers see a
    // single exception type.
    try {
      // The system class loader is the parent; full classpath entries are added first, then the
      // application entries.
      TransientClassLoader transientClassLoader =
          new TransientClassLoader(ClassLoader.getSystemClassLoader());
      for (String classpath : fullClasspath) {
        transientClassLoader.addURL(new File(classpath).toURI().toURL());
      }
      for (String classpath : applicationClasspath) {
        transientClassLoader.addURL(new File(classpath).toURI().toURL());
      }

      return transientClassLoader;
    } catch (Exception e) {
      throw new AnalysisException("Could not load class path.", e);
    }
  }

  /** Runs the instrumented class's test while recording its local variables. */
  private static Strings runInstrumented(
      String methodName,
      Class<?> clazz,
      Runner runner,
      Duration runnerTimeout,
      TransientClassLoader transientClassLoader)
      throws AnalysisException {
    assert runner != null;

    // A dedicated single thread runs both the test and getResultsAndClear, so the recorded values
    // are read on the same thread that produced them.
    ExecutorService executor = Executors.newSingleThreadExecutor();
    Strings runnerResults;
    try {
      CompletableFuture<Strings> completableFuture =
          CompletableFuture.supplyAsync(
              () -> {
                // Set so that code under test resolving classes through the context loader sees
                // the instrumented classes and the classpath.
                Thread.currentThread().setContextClassLoader(transientClassLoader);
                List<Throwable> failures = runner.runTest(clazz, methodName);
                return new Strings(failures, LocalVariableRecorder.getResultsAndClear());
              },
              executor);

      // A null timeout means waiting until the runner finishes, however long that takes.
      if (runnerTimeout != null) {
        runnerResults =
            completableFuture.get(runnerTimeout.toMillis(), TimeUnit.MILLISECONDS);
      } else {
        runnerResults = completableFuture.get();
      }
    } catch (TimeoutException e) {
      // shutdownNow interrupts the worker still running the test; the finally block calls it
      // again, which has no further effect.
      executor.shutdownNow();
      throw new AnalysisException("Runner timeout", e);
    } catch (Exception e) {
      // Covers the runner throwing (wrapped by the future in an ExecutionException) and an
      // interrupted wait.
      throw new AnalysisException("Runner thread failure", e);
    } finally {
      executor.shutdownNow();
    }

    // No records and no failures is read as the results having already been taken on this thread;
    // with failures, the caller reports those instead.
    if (runnerResults.records == null) {
      if (runnerResults.failures.isEmpty()) {
        throw new AnalysisException(
            "Results have already been retrieved for this thread. "
                + "You can't call LocalVariableRecorder.getResultsAndClear() more than once "
                + "per thread without re-computing values. ");
      }
      logger.warn("Attempt to run instrumented analysis failed before recording any variables");
    }
    return runnerResults;
  }

  @SneakyThrows
  private ClassRepository openIndex(AssertionConfig config) {
    File indexFolder;
    List<String> applicationClasspath = config.getApplicationClasspath();
    List<String> fullClasspath = config.getFullClasspath();
    try {
      if (config.getIndexDatabase().isEmpty()) {
        throw new IllegalArgumentException("---index-database must be specified");
      }
      indexFolder = new File(config.getIndexDatabase());
      if (config.isCreateIndexIfNoneExists() && !isIndexValid(indexFolder)) {
        // The watcher is closed by try-with-resources only after awaitScanComplete, so the scan is
        // finished before the repository is opened.
        try (DirectoryWatcher d =
            new DirectoryWatcher(
                new WatchConfiguration(fullClasspath, applicationClasspath), indexFolder)) {
          d.rescan();
          d.awaitScanComplete();
        }
      }
      return new ClassRepository(indexFolder);
    } catch (IOException e) {
      // An IOException while building or opening becomes IllegalArgumentException carrying the
      // original message and cause.
      throw new IllegalArgumentException(
          "--index-database set to true but index could not be built: " + e.getMessage(), e);
    }
  }

  @SneakyThrows
  private static boolean isIndexValid(File indexFolder) {
    if (!indexFolder.exists()) {
      return false;
    }
    try (ClassRepository cr = new ClassRepository(indexFolder)) {
      // Reading the size forces the index to load, so a broken index throws here and yields false.
      cr.getIndex().size();
      return cr.isReady();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Entry point into the assertion generation machinery of this module.
   *
   * @param config Configuration for the assertion generation object.
   * @return A SuggestionResult comprising a list of assertion strings and any errors that
   *     were run into during the analysis.
   */
  @SneakyThrows
  public final SuggestionResult suggestAssertions(AssertionConfig config) {
    logger.info("Assertion config: {}", config);
    TransientClassLoader transientClassLoader =
        createClassLoader(config.getFullClasspath(), config.getApplicationClasspath());
    // Starts as null so the finally block can skip closing when the failure came before the index
    // was opened.
    ClassRepository index = null;
    try {
    // We need the method info, the signature of the method, and the table to translate
    // instruction indexes to line number in the source file.
    MethodInfo methodInfo =
        VariableInfo.methodInfo(config.getClassName(), config.getMethodName(), transientClassLoader);

    // The same resolved position is passed to both the variable lookup and the instrumentation,
    // keeping them in step.
    LineInVariableTable lineInVariableTable =
        LineInVariableTable.nextAfter(methodInfo, config.getLineNumber());

    List<VariableInfo> localMethodVariables =
        VariableInfo.localVariables(methodInfo, lineInVariableTable);
    // A null variable list aborts the run; an empty list does not.
    if (localMethodVariables == null) {
      throw new AnalysisException(
          "Could not find local variables of method " + config.getMethodName());
    }

    index = openIndex(config);
      Class<?> instrumentedClass;
      String className = config.getClassName();
      Stream<String> classpath = config.getApplicationClasspath().stream();
      // Each application entry is tried as a root directory: entry "out" and class "a.b.C" give
      // "out/a/b/C.class", and the first existing file wins.
      File classFile =
          classpath
              .map(entry -> Paths.get(entry, className.replace(".", File.separator) + ".class"))
              .map(Path::toFile)
              .filter(File::exists)
              .findFirst()
              .orElseThrow(
                  () ->
                      new AnalysisException(
                          "Class name "
                              + className
                              + " couldn't be found in ["
                              + String.join(", ", config.getApplicationClasspath())
                              + "]."));
      // Any failure in building or loading the instrumented class is rewrapped with the method
      // name.
      try {
        VariableInfo[] variableInfos =
            localMethodVariables.toArray(new VariableInfo[localMethodVariables.size()]);
        instrumentedClass =
            InstrumentedClass.build(
                config.getClassName(),
                classFile,
                config.getMethodName(),
                lineInVariableTable,
                variableInfos,
                transientClassLoader)
                .load(transientClassLoader);
      } catch (Exception e) {
        throw new AnalysisException("Unable to instrument [" + config.getMethodName() + "].", e);
      }

      // Zero or negative configured seconds leave this null, which makes runInstrumented wait
      // without limit.
      Duration timeout = null;
      if (config.getTimeoutSeconds() > 0) {
        timeout = Duration.ofSeconds(config.getTimeoutSeconds());
      }

      Strings strings =
          runInstrumented(
              config.getMethodName(),
              instrumentedClass,
              config.getTestFramework().getRunner(transientClassLoader),
              timeout,
              transientClassLoader);

      // JUnit failures take precedence over any recorded values: the result holds only a marker
      // error followed by one entry per failure.
      if (strings.failures != null && !strings.failures.isEmpty()) {
        SuggestionResult failureResult = new SuggestionResult();
        logger.info(
            "Cannot continue. TestRunner found "
                + strings.failures.size()
                + " JUnit failures in total.");

        strings.failures.forEach(f -> logger.info("JUnit failure details", f));
        failureResult.getErrors().add("ASSERT_SUGGEST_JUNIT_FAILURE");
        // fillInStackTrace returns the same throwable, so each entry is its class name and
        // message, without the stack trace.
        strings.failures.forEach(t -> failureResult.getErrors().add(t.fillInStackTrace().toString()));
        return failureResult;
      } else if (strings.records == null) {
        return new SuggestionResult();
      }

      // At this point, we should have the local variable records of the last invocation to the
      // method under test
      SuggestionResult suggestionResult =
          AssertionSynthesizer.generateAssertions(
              strings.records.getRecords(),
              transientClassLoader,
              localMethodVariables,
              index,
              config.getPackageName());

      // Filtering comes after synthesis, so multi-line assertions are generated and then removed.
      if (config.isOneLineOnly()) {
        suggestionResult.filterAssertions(
            e -> {
              if (e.contains(System.lineSeparator())) {
                return false;
              }

              return true;
            });
      }

      return suggestionResult;
    } finally {
      // Release the class loader and the index.
      try {
        // Close failures are only logged, so they never replace the returned result or the
        // exception already propagating.
        transientClassLoader.close();
      } catch (IOException e) {
        logger.info("Transient class loader failed to close.", e);
      }
      try {
        if (index != null) {
          index.close();
        }
      } catch (Exception e) {
        logger.info("Index failed to close.", e);
      }
    }
  }
}
