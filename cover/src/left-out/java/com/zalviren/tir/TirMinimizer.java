/*
 * Shrinks a TIR by trial deletion while keeping its outcome and coverage. minimize() first makes a
 * baseline run. It then loops: it drops unused setup-like steps outright, builds one candidate
 * lacking a single unused step, property-source annotation or Spring property source, and runs it.
 * A candidate is accepted only if its outcome kind matches the baseline and its coverage includes
 * every baseline edge. The indexBefore cursor resumes the search after a rejected candidate. Every
 * run goes through execute, which moves onto a WorkerThread when needed; executeUnchecked then
 * builds the environment, resets edge coverage and runs the TIR.
 */
package com.zalviren.tir;

import com.zalviren.cover.agent.coverage.EdgeCoverage;
import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.adt.Casts;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.config.ExecutionConfig;
import com.zalviren.cover.commons.system.Cancellation;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.model.target.TargetClass;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.WorkerThread;
import com.zalviren.cover.spring.SpringAwareTestFactory;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.cover.spring.SpringTestConfig;
import com.zalviren.tir.execution.TirExecutor;
import com.zalviren.tir.execution.TirOutcome;
import com.zalviren.tir.environment.creation.ExecutionEnvironment;
import com.zalviren.tir.step.FrameworkStep;
import com.zalviren.tir.step.SetupStep;
import com.zalviren.tir.step.SpringVerificationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.type.model.java.JavaClassType;
import com.zalviren.tir.types.JavaType;

import java.text.DecimalFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Minimizes a TIR by removing steps and configuration that do not change its outcome or coverage.
 */
@CallsUserCodeUnprotected
public class TirMinimizer {

  private static final Logger LOGGER = LoggerFactory.getLogger(TirMinimizer.class);

  /**
   * Passed in milliseconds to TirExecutor for every run, and shown in seconds in the timeout
   * message of the baseline run.
   */
  private final Duration timeout;
  private final boolean preflight;
  private final boolean checkReplay;
  @Nullable
  private final SpringProxy sandbox;
  /**
   * Taken from the input TIR's class context and handed to WorkerThread.callWorkerThread when a
   * run must leave the current thread.
   */
  private final ClassLoader classLoader;
  private final ExecutionConfig executionConfig;

  /**
   * The last accepted TIR; it is replaced by each accepted candidate and returned by minimize().
   */
  private InvocationResult currentTir;
  @Nullable
  private InvocationResult candidateTir;

  /**
   * Read only by log for its edge count; acceptance compares candidates against the baseline run,
   * not against this field.
   */
  private TirRunResult bestResult;
  private TirRunResult candidateResult;

  /**
   * Textual form of whatever the current candidate removed, used only in log messages.
   */
  private String lastRemovedStep;
  private TirMemberFilter filter = new TirMemberFilter();

  @DoesNotCallUserCode
  public TirMinimizer(
      com.zalviren.tir.InvocationResult tir,
      Duration timeout,
      boolean checkBeforeAfter,
      boolean checkReplay,
      @Nullable SpringProxy springProxy,
      ExecutionConfig cfg) {
    this.currentTir = tir;
    this.timeout = timeout;
    this.preflight = checkBeforeAfter;
    this.checkReplay = checkReplay;
    this.sandbox = springProxy;
    this.classLoader = tir.getClassContext().getClassLoader();
    this.executionConfig = cfg;
  }

  /**
   * Removes steps and stubs that are not used. This is a fixpoint operation:
   * it repeatedly removes steps as long as no degradation in coverage is detected.
   *
   * @return the minimized TIR.
   */
  @CallsUserCodeUnprotected
  public final InvocationResult minimize() {
    Objects.requireNonNull(currentTir, "currentTir");

    // The outer loop exits only after setting candidateTir to null, so this holds on a new call
    // after an earlier call returned normally.
    assert candidateTir == null : "candidateTir should be null";

    int iterations = 0;
    // Baseline for the final removal percentage; with zero initial steps the float division yields
    // NaN rather than throwing.
    int initialSteps = currentTir.getSteps().count();

    // With preflight on, this block makes up to three runs and stops at the first that does not
    // time out. Their results are discarded; only the run below is kept as the baseline.
    if (preflight) {
      TirRunResult result;

      // Don't allow preflight to loop too long
      for (int preflightSteps = 0; preflightSteps < 3; preflightSteps++) {
        result = execute(currentTir, true);
        if (!result.timedOut()) {
          // If we didn't time out, continue to the minimizer
          break;
        }
      }
    }
    // throwOnError is true here, so a failure to build the environment propagates instead of
    // becoming an empty-coverage result.
    TirRunResult result = execute(currentTir, true);
    // Was the execution successful?
    if (result.hasException()) {
      if (result.timedOut()) {
        // For example, a 2500 ms timeout formats as "2.5" and 1234 ms as "1.234".
        String formattedTimeout =
            new DecimalFormat("#.###").format(((float) timeout.toMillis() / 1000.0f));
        throw new BaseException(new TimeoutInArrangeOrActSectionMessage(formattedTimeout));
      }
      throw new IllegalStateException(
          "Unexpected exception during initial TIR execution", result.getException());
    }

    // Replay should pass if checks are enabled
    if (checkReplay && !result.passed()) {
      throw new IllegalStateException("Input TIR doesn't replay correctly");
    }

    this.bestResult = result;

    // Single cursor over three ranges: 0..stepCount-1 are steps, then the class annotations, then
    // the Spring property sources, in that order.
    int indexBefore = 0;

    log("starting");

    while (true) {
      // Checked once per outer iteration, so cancellation can interrupt between candidate runs.
      Cancellation.checkAbort();

      // remove unused steps of these kinds until nothing changes
      boolean removedAnything;
      // Steps of these kinds are dropped without any run, since nothing refers to them; the loop
      // repeats because one removal can leave another step unused.
      do {
        removedAnything = false;
        UsageIndex usageIndex = currentTir.getUsageIndex();
        List<Step> steps = currentTir.getSteps().asList();

        for (int index = 0; index < steps.size(); ++index) {
          Step step = steps.get(index);
          if ((step instanceof SetupStep
                  || step instanceof com.zalviren.tir.step.ConstantStep
                  || step instanceof com.zalviren.tir.step.framework.FrameworkCallStep
                  || step instanceof com.zalviren.tir.step.framework.MethodParameterStep
                  || step instanceof com.zalviren.tir.step.framework.FrameworkMethodStep
                  || step instanceof com.zalviren.tir.step.framework.MethodResultStep
                  || step instanceof com.zalviren.tir.step.stub.StubSetupStep
                  || step instanceof com.zalviren.tir.step.eval.EvalStep
                  || step instanceof com.zalviren.tir.step.eval.EvalFunctionCallStep
                  || step instanceof FrameworkStep
                  || step instanceof com.zalviren.tir.step.check.BigNumberStep
                  || step instanceof SpringVerificationStep)
              && usageIndex.getUsages(step).isEmpty()) {
            steps.remove(index);
            // Stepping back keeps the element that slid into this index from being skipped; the
            // usage index is then re-read so later checks see the removal.
            --index;
            usageIndex = currentTir.getUsageIndex();
            removedAnything = true;
          }
        }
        if (removedAnything) {
          // the TIR changed, so start over from the beginning
          indexBefore = 0;
        }
      } while (removedAnything);

      // Keep the index of the next candidate in order to continue
      // removing steps where the last attempt left off.
      UsageIndex usageIndex = currentTir.getUsageIndex();
      int stepCount = currentTir.getSteps().count();
      Pair<InvocationResult, Integer> candidate = null;

      // try removing a single step of these kinds that nothing uses
      for (int i = indexBefore; i < stepCount && candidate == null; i++) {
        Step step = currentTir.getSteps().asList().get(i);
        if (step instanceof com.zalviren.tir.steps.core.MethodStep
            || step instanceof com.zalviren.tir.step.framework.FrameworkValueStep
            || step instanceof com.zalviren.tir.step.stub.ReplayStubStep
            || step instanceof com.zalviren.tir.step.stub.StaticStubStep
            || step instanceof com.zalviren.tir.step.stub.StubReturnStep
            || step instanceof com.zalviren.tir.step.stub.StubThrowStep
            || step instanceof com.zalviren.tir.step.eval.EvalFunctionStep
            || step instanceof com.zalviren.tir.step.eval.EvalResultStep
            || step instanceof com.zalviren.tir.step.check.AssertionStep) {
          // Important steps are skipped even when unused, so they survive every minimization.
          if (currentTir.getImportantSteps().contains(step)) {
            // If the step is important, never attempt to remove it
            continue;
          }
          if (!usageIndex.getUsages(step).isEmpty()) {
            // Steps that are still used are left in place
            continue;
          }
          InvocationResult modified = currentTir.copy();
          modified.getSteps().asList().remove(i);
          lastRemovedStep = step.toString();
          // The cursor resumes one past the removed position; this stays correct after rejection
          // because the accepted TIR still holds the step at i.
          candidate = Pair.of(modified, i + 1);
        }
      }
      // Moves the cursor to the annotation range when no step was a candidate. For example, with
      // 10 steps and indexBefore 4, it becomes 10.
      if (candidate == null && indexBefore < stepCount) {
        indexBefore = stepCount;
      }

      // then try removing property source class annotations
      int annotationCount = currentTir.getClassAnnotations().size();
      int careAboutSteps = stepCount + annotationCount;
      if (candidate == null) {
        for (int idx = indexBefore; idx < careAboutSteps && candidate == null; idx++) {
          // Converts the cursor into an annotation index. For example, with 10 steps, idx 11
          // refers to class annotation 1.
          int annotationIndexOffset = idx - stepCount;
          assert annotationIndexOffset >= 0
              : String.format("Expected index >= 0 but was %d", annotationIndexOffset);
          assert annotationIndexOffset < currentTir.getClassAnnotations().size()
              : String.format(
                  "Expected index < number of class annotations but index = %d and number of class annotations = %d",
                  annotationIndexOffset, currentTir.getClassAnnotations().size());
          AnnotationKind kind =
              currentTir.getClassAnnotations().get(annotationIndexOffset).getKind();
          // Only TEST_PROPERTY_SOURCE and PROPERTY_SOURCE annotations are tried; other annotations
          // are never removed.
          if (AnnotationKind.TEST_PROPERTY_SOURCE.equals(kind)
              || AnnotationKind.PROPERTY_SOURCE.equals(kind)) {
            InvocationResult modified = currentTir.copy();
            lastRemovedStep = modified.getClassAnnotations().remove(annotationIndexOffset).toString();
            candidate = Pair.of(modified, idx + 1);
          }
        }
      }

      // then try removing property sources from the Spring test configuration
      if (candidate == null) {
        // Position within the combined property-source list. For example, with 10 steps, 2
        // annotations and indexBefore 13, currentIndex is 1; smaller cursors clamp to 0.
        int currentIndex = Math.max(indexBefore - annotationCount - stepCount, 0);
        Optional<SpringTestConfig> newConfig =
            currentTir.getTestConfigs().stream()
                .findFirst()
                .flatMap(
                    testConfig ->
                        Casts.tryCast(testConfig, SpringTestConfig.class)
                            .flatMap(
                                cfg -> {
                                  var sourceSize = cfg.getPropertySources().size();
                                  if (currentIndex < sourceSize) {
                                    var sources = new ArrayList<>(cfg.getPropertySources());
                                    sources.remove(currentIndex);
                                    return Optional.of(cfg.withPropertySources(sources));
                                  }
                                  var testSourceSize = cfg.getTestPropertySources().size();
                                  // Test property sources continue the numbering after the plain
                                  // ones. For example, with 2 property sources and currentIndex 3,
                                  // test property source 1 is removed.
                                  if (currentIndex - sourceSize < testSourceSize) {
                                    var sources = new ArrayList<>(cfg.getTestPropertySources());
                                    sources.remove(currentIndex - sourceSize);
                                    return Optional.of(cfg.withTestPropertySources(sources));
                                  }
                                  return Optional.<SpringTestConfig>empty();
                                }));
        if (newConfig.isPresent()) {
          InvocationResult modified = currentTir.copy();
          // The candidate's test configs are replaced by this single config, so any further
          // configs in the list are not carried over.
          modified.setTestConfigs(Collections.singletonList(newConfig.get()));
          candidate = Pair.of(modified, currentIndex + careAboutSteps + 1);
        }
      }

      // No candidate left in any range means a fixpoint, so the search ends.
      if (candidate == null) {
        candidateTir = null;
        break;
      }

      candidateTir = candidate.first;
      indexBefore = candidate.second;
      // throwOnError is false, so a candidate whose environment cannot be built yields empty
      // coverage and is normally rejected.
      candidateResult = execute(candidateTir, false);
      iterations++;

      // compare against the initial run
      if (!result.sameOutcomeAs(candidateResult)) {
        log(String.format("removing '%s' degrades coverage", lastRemovedStep));
        // The cursor is already past the rejected item, so the next pass tries the following one.
        continue;
      }

      if (checkReplay && !candidateResult.passed()) {
        throw new IllegalStateException("TIR does not pass anymore");
      }

      // accept modified tir and iterate
      Objects.requireNonNull(candidateTir);
      currentTir = candidateTir;
      bestResult = candidateResult;
      log(String.format("removed '%s'", lastRemovedStep));
      // After an acceptance the whole TIR is searched again from the start, since removals can
      // make earlier items removable.
      indexBefore = 0;
    }

    // remove unused fields unless they are mock beans
    UsageIndex usageIndex = currentTir.getUsageIndex();
    currentTir
        .getFields()
        .removeIf(
            field -> {
              if (usageIndex.getFieldUsages(field).isEmpty()
                  && !field.hasAnnotation(AnnotationKind.MOCK_BEAN)) {
                return true;
              } else {
                return false;
              }
            });

    // keep only the autowired dependencies that the spring verification steps refer to
    if (currentTir.getTestConfigs().stream().anyMatch(config -> config instanceof SpringTestConfig)) {
      ArrayList<SpringVerificationStep> springVerificationSteps = new ArrayList<>();
      for (Step step : currentTir.getSteps()) {
        if (step instanceof SpringVerificationStep) {
          springVerificationSteps.add((SpringVerificationStep) step);
        }
      }
      // get() has a value here because anyMatch above found a SpringTestConfig.
      SpringTestConfig config =
          (SpringTestConfig)
              currentTir.getTestConfigs().stream()
                  .filter(springTestConfig -> springTestConfig instanceof SpringTestConfig)
                  .findFirst()
                  .get();
      SpringTestConfig newConfig = filter.filterMembers(config, springVerificationSteps);
      // The test config list becomes only the filtered Spring config, dropping any other configs.
      currentTir.setTestConfigs(Collections.singletonList(newConfig));
    }

    int stepsRemoved = initialSteps - currentTir.getSteps().count();
    // For example, 20 initial steps with 5 removed gives 25.0%.
    float percentage = stepsRemoved * 100.0f / initialSteps;

    String msg =
        String.format("done, %d iterations, %d steps removed (%.1f%%)",
            iterations, stepsRemoved, percentage);

    log(msg);

    return currentTir;
  }

  /**
   * Reads bestResult, so it must not be called before the baseline run assigns it.
   */
  @DoesNotCallUserCode
  private void log(String message) {
    // class annotations, steps, covered edges and message; nothing is written out
    Object[] details = {
        currentTir.getClassAnnotations().size(),
        currentTir.getSteps().count(),
        bestResult.edgeCount(),
        message};
  }

  @CallsUserCodeUnprotected
  private TirRunResult execute(InvocationResult tir, boolean throwOnError) {
    // Runs directly on a WorkerThread; otherwise the run is handed to one using the TIR's class
    // loader.
    if (Thread.currentThread() instanceof WorkerThread) {
      // We are in the right thread
      return executeUnchecked(tir, throwOnError);
    } else {
      // Not in the right thread, we need to enter a worker thread
      try {
        final TirRunResult coverageResult =
            (TirRunResult)
                WorkerThread.callWorkerThread(
                    classLoader, () -> executeUnchecked(tir, throwOnError));
        return coverageResult;
      } catch (RuntimeException ex) {
        throw ex;
      } catch (Exception ex) {
        throw new IllegalStateException("Unexpected exception from Tir execution", ex);
      }
    }
  }

  @CallsUserCodeUnprotected
  private TirRunResult executeUnchecked(InvocationResult tir, boolean throwOnError) {
    // We are in the right thread
    ExecutionEnvironment env;
    try {
      // The declaring type is cast to JavaClassType, so the method under test must belong to a
      // Java class type.
      JavaType method = tir.getMethodUnderTest().getDeclaringType();
      if (sandbox == null) {
        env = ExecutionEnvironment.forClass(((JavaClassType) method).getJavaClass());
      } else {
        env =
            new SpringAwareTestFactory(
                    sandbox, ((JavaClassType) method).getJavaClass().getClassLoader(), executionConfig)
                .createEnvironment(
                    tir.getDependencies(),
                    tir.getTestConfigs(),
                    method,
                    new TargetClass(((JavaClassType) method).getJavaClass()));
      }
    } catch (BaseException e) {
      if (throwOnError) {
        throw e;
      } else {
        // couldn't even set up the environment => pretend none of its lines were covered
        return new TirRunResult(new TirOutcome(e), new EdgeCoverage());
      }
    }

    // Reset before each run so the counters read afterwards reflect only this run.
    EdgeCoverageRuntime.reset();
    TirOutcome outcome =
        TirExecutor.run(
            tir,
            -1,
            env,
            TirExecutor.RecordMode.DONT_RECORD,
            false,
            true,
            true,
            timeout.toMillis());
    // Coverage is taken only from a successful outcome; a failed run reports no edges, so it
    // cannot contain a non-empty baseline.
    EdgeCoverage coverage =
        outcome.succeeded()
            ? EdgeCoverageRuntime.getPathCounters().getImmutableCopy()
            : new EdgeCoverage();
    return new TirRunResult(outcome, coverage);
  }

  /**
   * Pairs one run's outcome with the edge coverage captured for it.
   */
  private static final class TirRunResult {
    protected TirOutcome result;
    protected EdgeCoverage coverage;

    public TirRunResult(TirOutcome result, EdgeCoverage coverage) {
      this.result = result;
      this.coverage = coverage;
    }

    // Same kind of outcome and no covered edge lost?
    public final boolean sameOutcomeAs(TirRunResult other) {
      return result.getOutcomeKind() == other.result.getOutcomeKind()
          && other.coverage.containsAll(coverage);
    }

    public final boolean passed() {
      return result.succeeded();
    }

    public final int edgeCount() {
      return coverage.size();
    }

    public final Exception getException() {
      return result.exception;
    }

    public final boolean hasException() {
      return result.exception != null;
    }

    /**
     * True only when the outcome carries a TimeoutException; any other exception counts as a plain
     * failure.
     */
    public final boolean timedOut() {
      return hasException() && result.exception instanceof TimeoutException;
    }
  }

}
