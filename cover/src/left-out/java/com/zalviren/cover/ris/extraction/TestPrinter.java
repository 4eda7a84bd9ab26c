/*
 * Drives test extraction for one class under test from a recorded trace. create loads a Spring
 * context when a Spring mode is requested. extract then checks the target method, resolves its
 * trace and takes up to maxTests callable recorded invocations. Each invocation gets a fresh
 * TestDocument run through a fixed list of stages, yielding one ProgramContext, and per-invocation
 * failures are swallowed so the others can still succeed. The first invocation fixes className for
 * the instance, and callers must enable sandboxing beforehand.
 */
package com.zalviren.cover.ris.extraction;

import com.zalviren.access.AccessChecker;
import com.zalviren.access.checks.AccessCheckers;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.LimitationMessage;
import com.zalviren.cover.message.limitation.MethodNotInIncompleteTraceMessage;
import com.zalviren.cover.message.limitation.MethodNotInTraceMessage;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.mock.ArrangeTask;
import com.zalviren.cover.ris.mock.AssertionGenerationStage;
import com.zalviren.cover.ris.mock.ExternalFileLoader;
import com.zalviren.cover.ris.mock.ForNameRewriter;
import com.zalviren.cover.ris.mock.MockExtractor;
import com.zalviren.cover.ris.mock.ProxyGenerationStage;
import com.zalviren.cover.ris.mock.ResolveClassesStage;
import com.zalviren.cover.ris.mock.StageRunner;
import com.zalviren.cover.ris.mock.TimeBoundedUnifier;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.MethodInvocation;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceSource;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.sandbox.control.Sandboxing;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.cover.spring.context.SpringContext;
import com.zalviren.cover.types.UniverseTypeFilter;
import com.zalviren.cover.types.universe.TypeUniverse;
import com.zalviren.cover.types.universe.UniverseRule;
import com.zalviren.tir.ProgramContext;
import com.zalviren.tir.filter.TypeFilter;
import com.zalviren.tir.runtime.context.ExpressionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * TestPrinter class is responsible for orchestrating the test extraction flow. It
 * creates a TestDocument to hold the artifacts produced by each stage and runs
 * the stages. See {@link StageRunner} for more details on how the extraction pipeline
 * works.
 */
public class TestPrinter {
  private static final Logger logger = LoggerFactory.getLogger(TestPrinter.class);

  private final TraceSource recording;
  private final AccessChecker classInfo;
  private final ExtractionOptions options;
  @Nullable private SpringContext springContext;
  /**
   * Set by the first invocation processed and never cleared, so later invocations, and later
   * extract calls, must be of the same class.
   */
  @Nullable private String className;

  public static TestPrinter create(
      TraceSource recording, AccessChecker classInfo, ExtractionOptions options) {
    assert Sandboxing.isEnabled()
        : "The caller must enable sandboxing before calling";
    final ClassLoader classLoader = recording.getClassLoader();
    // With Spring mode NONE no context is loaded; otherwise a failed load makes create throw
    // IllegalArgumentException.
    @Nullable final SpringContext ctx = loadSpringContext(classLoader, options);
    return new TestPrinter(recording, classInfo, ctx, options);
  }

  private TestPrinter(
      TraceSource recording, AccessChecker classInfo, @Nullable SpringContext springContext, ExtractionOptions options) {
    this.recording = recording;
    this.classInfo = classInfo;
    this.springContext = springContext;
    this.options = options;
  }

  /** Entry method for extracting tests */
  public final Result extract(MethodSignature targetSignature) {
    Result result = extractTests(targetSignature);
    // checks that the result holds either an error or tirs
    result.isError();
    return result;
  }

  private Result extractTests(MethodSignature targetSignature) {
    final ClassLoader classLoader = recording.getClassLoader();
    // The method must be resolvable through the checker and the recording's class loader, or
    // extraction stops with IllegalArgumentException.
    if (!ExecutableLookup.hasExecutableNamed(classInfo, classLoader, targetSignature)) {
      throw new IllegalArgumentException("The method under test is not package-visible");
    }
    final SpringModel recordingContext = recording.resolve(targetSignature);

    // skip the test when the context must be present but it is absent
    if (options.springMode != SpringMode.NONE && !recordingContext.hasContexts()) {
      return new Result(Collections.emptyList());
    }

    recordingContext.getMethodCalls(targetSignature);
    final List<InvocationRecord> candidates = recordingContext.getCallableMethodCalls(targetSignature);

    // With 8 callable invocations and maxTests 5, only the first 5 are processed.
    final List<InvocationRecord> targetInvocations =
        candidates.size() > options.maxTests ? candidates.subList(0, options.maxTests) : candidates;

    final List<ProgramContext> allResults = new ArrayList<>();
    if (targetInvocations.isEmpty()) {
      // No recorded call of the target: which limitation message is returned depends on whether
      // the trace reports itself as verbose.
      if (recordingContext.isVerbose()) {
        return new Result(new MethodNotInIncompleteTraceMessage());
      }
      return new Result(new MethodNotInTraceMessage());
    }
    Result perTargetResult = null;
    // A failed Result's error is thrown and caught along with all other exceptions, so one bad
    // invocation does not stop the rest; Errors still propagate. perTargetResult ends up holding
    // the last Result returned.
    for (final InvocationRecord invocation : targetInvocations) {
      try {
        perTargetResult = extractFromInvocation(recordingContext, invocation);
        if (perTargetResult.isError()) {
          throw perTargetResult.error;
        }
        allResults.addAll(perTargetResult.tirs);
      } catch (Error e) {
        throw e;
      } catch (Exception e) {  // Any exception while generating a test should not fail the whole task
      }
    }
    // If every call threw instead of returning a Result, perTargetResult is still null and this
    // throws NullPointerException.
    Objects.requireNonNull(perTargetResult);
    // No invocation produced a test, so the last returned Result, an error, is reported.
    if (allResults.isEmpty()) {
      assert perTargetResult.isError() : "Expected result to be an error";
      return perTargetResult;
    }
    return new Result(allResults);
  }

  /** Extracts the tests for a single recorded invocation */
  private Result extractFromInvocation(SpringModel recordContext, InvocationRecord invocation) {
    assert Sandboxing.isEnabled()
            : "The caller must enable sandboxing before calling";
    // validation
    try {
      // The first invocation fixes the class under test; createTestContext relies on it being set.
      if (className == null) {
        className = invocation.method.className;
      }
      // A mismatch throws IllegalArgumentException, which is not a BaseException, so it escapes
      // this method and is discarded by the loop in extractTests.
      if (!className.equals(invocation.method.className)) {
        throw new IllegalArgumentException(
            String.format("This TestPrinter can only extract tests for class '%s'", className));
      }

      // In Spring mode, a non-void method invocation whose recorded result is not a bean in the
      // trace becomes an error Result via the catch below.
      if (options.springMode != SpringMode.NONE && invocation instanceof MethodInvocation) {
        MethodInvocation mi = (MethodInvocation) invocation;
        assert mi.result != null : "Expected non-null mi.this_";
        if (!mi.isVoid() && !recordContext.hasBean(mi.result)) {
          throw new BaseException(
              new UnexpectedMessage(
                  String.format(
                      "The object 'this' (%s) of method invocation %d in the recorded application is not a Spring bean",
                      mi.result.getDescription(), mi.getStart())));
        }
      }

      final ProgramContext programContext =
          WrapThrowableInBaseException.run(
              () -> {
                // Each invocation starts from an empty StepGraph and a ProgramContext over the
                // trace's class loader, so nothing carries over between tests.
                final TestDocument document =
                    new TestDocument(
                        invocation, recordContext, classInfo, new StepGraph(), new ProgramContext(new ExpressionContext(recordContext.getClassLoader())));
                // One type filter is shared by the arrange and mock extraction stages.
                final TypeFilter typeFilter = createTestContext();

                // The arrange stage is registered first and assertion generation, when included,
                // last.
                final StageRunner stageRunner = new StageRunner();
                stageRunner.addStage(new ArrangeTask(typeFilter, options));

                stageRunner.addStage(new MockExtractor(typeFilter, options));
                stageRunner.addStage(new ResolveClassesStage());
                stageRunner.addStage(new ProxyGenerationStage(options));
                stageRunner.addStage(new ExternalFileLoader(recordContext.getName2()));
                stageRunner.addStage(new ForNameRewriter(options.configuration));
                stageRunner.addStage(
                    new TimeBoundedUnifier(
                        options.configuration, options.timeout, this.springContext));

                // Skipped when the options were built with disableDefaults(true).
                if (options.includeDefaults) {
                  stageRunner.addStage(new AssertionGenerationStage(springContext, options));
                }

                stageRunner.runStages(document);
                // Whatever program context the stages leave in the document becomes the test.
                return document.tir;
              },
              null);
      assert programContext != null : "Expected non-null tir";
      return new Result(Collections.singletonList(programContext));
    } catch (BaseException e) {
      return new Result(e);
    }
  }

  /** Instantiates a TypeFilter for the class under test */
  private TypeFilter createTestContext() {
    // Only called after extractFromInvocation has set className.
    assert className != null : "validateInvocation() should have been called before";
    final Class<?> classUnderTest;
    try {
      classUnderTest = recording.getClassLoader().loadClass(className);
    } catch (ClassNotFoundException e) {
      throw new IllegalArgumentException("Unable to load the class under test", e);
    }
    // Of the options, only mockingEnabled and ignoredTypes shape the type universe; the other
    // flags and sets are fixed.
    final TypeUniverse typeFilter =
        UniverseRule.build(
            classUnderTest,
            false,
            false,
            options.mockingEnabled,
            false,
            Collections.emptySet(),
            options.ignoredTypes,
            AccessCheckers.DEFAULT,
            new UniverseRule[0]);
    return new UniverseTypeFilter(typeFilter);
  }

  @Nullable
  private static SpringContext loadSpringContext(
      ClassLoader classLoader, ExtractionOptions options) {
    if (options.springMode == SpringMode.NONE) {
      return null; // no Spring context is needed when Spring tests are not requested
    }
    try {
      // Any failure while loading is reported as missing Spring libraries.
      return SpringContext.load(classLoader);
    } catch (Exception e) {
      throw new IllegalArgumentException(
          "Extraction of Spring tests requested but unable to find Spring libraries in the "
              + "classpath",
          e);
    }
  }

  /**
   * Result for the extraction of tests. Either templates or an error. If this object represents a
   * error (e.g. isError() is true) only the error attribute is meaningful, tirs == null. Else only
   * the templates are meaningful, error == null.
   */
  public static final class Result {
    /**
     * Exactly one of tirs and error is non-null, as isError asserts.
     */
    @Nullable public final List<ProgramContext> tirs;
    @Nullable public final BaseException error;

    /**
     * With assertions on, an empty list is rejected.
     */
    public Result(List<ProgramContext> programContexts) {
      assert !programContexts.isEmpty() : "Expected at least one tir in the list";
      tirs = programContexts;
      error = null;
    }

    public Result(BaseException ex) {
      tirs = null;
      error = ex;
    }

    /**
     * A limitation message is wrapped in a BaseException so callers see a single error type.
     */
    public Result(LimitationMessage message) {
      tirs = null;
      error = new BaseException(message);
    }

    public final boolean isError() {
      assert (error == null) != (tirs == null) : "Expected exactly one of error or tirs to be null";
      return error != null;
    }
  }
}
