/*
 * Runs a coverage-guided fuzzing loop for one target method or constructor, starting from seed
 * tests. refine deduplicates the seeds, queues one initial action per seed, then repeatedly takes
 * an action, expands it into a test variation and runs it through varyAndRun and executeTest. Each
 * run is sorted into skipped, not emitted, incomplete or emitted by checking its run message, its
 * failure type and whether it adds coverage. The action pool, both coverage trackers,
 * allSeedsComplete and the test list are shared state across iterations. The pool is cleared at
 * the start of every refine call, but the test list and trackers are not.
 */
package com.zalviren.fuzztest.engine;

import com.zalviren.util.EqualityHelper;
import com.zalviren.cover.agent.VirtualThreadBuilderRuntime;
import com.zalviren.cover.agent.coverage.EdgeCoverageRuntime;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.timing.TimeSeries;
import com.zalviren.cover.commons.timing.TimeSeriesConsumer;
import com.zalviren.cover.commons.timing.TimeSeriesView;
import java.lang.reflect.InvocationTargetException;
import com.zalviren.cover.commons.reflect.ThrowableUtils;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.Timeouts;
import com.zalviren.cover.commons.system.Watchdog;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.DebugLoggingFlags;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.TemporaryFilesCreatedButNotDeletedMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.message.limitation.CsrfEnabledMessage;
import com.zalviren.cover.message.limitation.NoNonThrowingInputsMessage;
import com.zalviren.cover.message.limitation.SandboxingPolicyViolationMessage;
import com.zalviren.cover.message.limitation.SpringBeanLookupMessage;
import com.zalviren.cover.message.limitation.SpringContextCreationMessage;
import com.zalviren.cover.message.limitation.TestIncompleteMessage;
import com.zalviren.cover.message.limitation.TimeoutInArrangeOrActSectionMessage;
import com.zalviren.cover.message.limitation.VirtualThreadsMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.ForbiddenByPolicyException;
import com.zalviren.cover.sandbox.execution.LimitationExceptionUtil;
import com.zalviren.cover.sandbox.execution.SafeTimedExecutor;
import com.zalviren.cover.sandbox.execution.UserCodeSecurityManager;
import com.zalviren.cover.sandbox.execution.WrapExceptionsInBaseException;
import com.zalviren.cover.sandbox.monitor.SandboxMonitor;
import com.zalviren.fuzztest.mocking.UnstubbedInvocations;
import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.fuzztest.coverage.criteria.Coverage;
import com.zalviren.fuzztest.support.FailureClassifier;
import com.zalviren.tir.InvalidTirException;
import com.zalviren.tir.ReferencedClasses;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.code.element.ExcludedStatement;
import com.zalviren.tir.ir.statement.Statement;
import com.zalviren.tir.model.ExecutableKind;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.replay.ReplayResult;
import com.zalviren.tir.replay.ReplayRunner;
import com.zalviren.tir.replay.scenario.TestScenario;
import com.zalviren.tir.replay.scenario.mock.MockMethodInvocations;
import com.zalviren.tir2jdt.SourceGenerator;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.MDC;
import org.slf4j.Marker;

/**
 * Fuzzes a target by repeatedly varying and executing tests, keeping those that add coverage.
 */
public class RefinementLoop {
    /** Whether to produce detailed engine debug logs. */
    public static final boolean verboseLogging = DebugLoggingFlags.logFuzzingLoop;

    /** Retains the number of errors printed, using this as a budget for what to print. */
    private int errorBudget;

    /** Logger for this class. */
    private static final Logger LOGGER = LoggerFactory.getLogger(RefinementLoop.class);

    /** The log marker for internal error messages. */
    private static final Marker LOG_MARKER = LoggerFactory.getMarker();

    /**
     * Supplies the limits, timers, timeouts, action collection, recorder and priority used by
     * refine, varyAndRun and executeTest on every iteration.
     */
    private final GenerationConfig context;

    /** The base configuration. */
    private final Configuration configuration;

    /** The result of the refinement loop, to return to the overall test generation. */
    private final List<TestCase> tests;

    /** Tracks whether test covered enum values. */
    private Coverage enumTracker;

    /** Tracks the coverage of the emitted tests. */
    private Coverage resultTracker;

    /**
     * Whether no emitted test contains a rejected statement yet; while set, tests with rejected
     * statements count as improvements.
     */
    private boolean allSeedsComplete = true;

    /** The target method or constructor. */
    private final ExecutableInvocation targetMethod;

    /** Consumer for the timing metrics of this loop. */
    private final TimeSeriesConsumer testConsumer;

    /**
     * Queue of pending actions that also remembers which test cases have already been executed
     * through markSeen; refine clears it, and non-skipped results refill it with follow-up
     * actions.
     */
    private ActionQueue pool = new ActionQueue();

    /**
     * Creates a fuzzer for the given target method or constructor.
     */
    public RefinementLoop(
            final Configuration configuration,
            final GenerationConfig context,
            final ExecutableInvocation targetMethod,
            final Coverage resultTracker,
            final TimeSeriesConsumer testConsumer) {
        this.context = context;
        this.tests = new ArrayList<>();
        this.targetMethod = targetMethod;
        // The enum tracker is always built here from the COVER_ALL_ENUMS setting and the target,
        // while the emitted-test tracker is taken from the caller.
        this.enumTracker =
                Coverage.create(configuration.isEnabled(Feature.COVER_ALL_ENUMS), targetMethod);
        // Only the first three internal errors are logged in full by logInternalError; later ones
        // are dropped.
        this.errorBudget = 3;
        this.resultTracker = resultTracker;
        this.testConsumer = testConsumer;
        this.configuration = configuration;
    }

    /**
     * Passes the components on as the generation context and builds a fresh Coverage as the result
     * tracker, created the same way as the enum tracker, so novelty is judged only against this
     * loop's emitted tests.
     */
    public RefinementLoop(
            final Configuration configuration,
            final FuzzTestComponents components,
            final ExecutableInvocation targetMethod,
            final TimeSeriesConsumer testConsumer) {
        this(
                configuration,
                components,
                targetMethod,
                Coverage.create(configuration.isEnabled(Feature.COVER_ALL_ENUMS), targetMethod),
                testConsumer);
    }

    /**
     * Returns the same list that refine appends to, not a copy; nothing clears it, so it
     * accumulates tests across refine calls.
     */
    public final List<TestCase> getTests() {
        return tests;
    }

    /**
     * Executes a refinement loop, fuzzing the procedure receiving the given seed tests as the initial
     * condition.
     */
    @CallsUserCodeUnprotected
    public final List<TestCase> refine(
            List<TestCase> seeds, int budget, final boolean executionForkingEnabled) {
        assert !seeds.isEmpty() : "Refinement loop needs to be called with at least 1 seed";
        // Deduplicate seeds by comparing TIR
        List<TestCase> toRemove = new ArrayList<>();
        // Each later seed is compared with every earlier one by statement list, and only the later
        // one of a matching pair is queued; a seed matching several earlier ones is queued once
        // per match. Example: for seeds A, B, A2 with A2 equal to A, only A2 is queued.
        for (int i = 1; i < seeds.size(); i++) {
            for (int j = 0; j < i; j++) {
                TestCase laterSeed = seeds.get(i);
                TestCase earlierSeed = seeds.get(j);
                if (EqualityHelper.equal(
                        laterSeed.getBody().getStatements(), earlierSeed.getBody().getStatements())) {
                    toRemove.add(laterSeed);
                }
            }
        }
        seeds.removeAll(toRemove);

        PhaseTracker.setPhase(Phase.CREATING_PHASE);
        // Drops actions left over from an earlier call, so only this call's seeds compete for the
        // budget.
        this.pool.clear();

        // Per-seed budget computed by context.limit from the deduplicated seed count and the
        // overall budget; every initial action receives this same amount.
        final int total = context.limit(seeds.size(), budget);

        for (final TestCase seed : seeds) {
            // After clear(), the pool size passed here counts up from 0, one value per seed.
            final InitialAction action = new InitialAction(seed, pool.size());
            pool.add(action);
            pool.increaseBudget(action, total);
        }
        // initialSize is read after this trim and is used as a fixed offset in every budget bound
        // below.
        pool.trim(1);
        final int initialSize = pool.size();

        int iterations = 0;
        // Becomes the first non-null result and is then replaced by any later result carrying an
        // exception; it is used after the loop to explain why nothing was emitted.
        TestResult fallback = null;

        // Iteration indices of the results emitted during this call, passed to context.accepts and
        // counted in the summary log.
        final List<Integer> emittedTests = new ArrayList<>();
        try (final PhaseTimer.TimerScope ignored = context.getPhaseTimer().startRound()) {
            final Timeouts timeouts = context.getTimeouts();
            // The hard timeout is reset once per refine call, not once per iteration.
            Watchdog.reset(timeouts.getHardTimeout());

            REFINEMENT:
            while (true) {
                // Shrink the pool to the remaining budget
                try (final PhaseTimer.TimerScope ignored2 = context.getPhaseTimer().timeParsing()) {
                    // The bound shrinks as iterations grow, so queued work never exceeds the
                    // remaining iterations. Example: with initialSize 1 and budget 10, the pool is
                    // trimmed to 11 before the first iteration and to 7 after four iterations.
                    pool.trim(initialSize + budget - iterations);
                    if (verboseLogging) {
                        pool.logState();
                    }
                }

                // An empty pool ends the loop even if budget remains, for example when every
                // action expanded to nothing.
                if (pool.isEmpty()) {
                    break REFINEMENT;
                }
                final Action action = pool.takeNext();

                // Generate one variation of the test case and execute it
                final TestResult result =
                        varyAndRun(action, iterations, executionForkingEnabled);
                // Counts every action taken, including those whose expansion produced no test;
                // these still shrink the trim bound, but the stop checks below run only for
                // non-null results.
                iterations++;

                if (result != null) {
                    if (fallback == null) {
                        fallback = result;
                    }
                    // Results with exceptions take priority as the fallback because they allow a
                    // more specific diagnosis at the end.
                    if (result.exception != null) {
                        fallback = result;
                    }
                    // Duplicates and other skipped results are never emitted, so they are not
                    // listed here.
                    if (result.reasons.emitted) {
                        emittedTests.add(result.index);
                    }

                    context.getPhaseTimer().recordLap();

                    // Stop at the first complete emitted test if so configured
                    if (context.isEnabled()
                            && result.reasons.emitted
                            && result.reasons.message == null) {
                        // When the context is enabled, the first result emitted without a message
                        // ends refinement; varyAndRun has already appended that test, which the
                        // assert checks.
                        assert !tests.isEmpty() : "Expected at least one new tir to have been produced";
                        break REFINEMENT;
                    }

                    // Stop loop if out of budget
                    if (iterations >= initialSize + budget
                            || !context.accepts(
                                    iterations, budget, context.getPhaseTimer().getDurations(), emittedTests)) {
                        // Stops once iterations reach initialSize + budget (11 in the example
                        // above), or once context.accepts rejects the current count, timings and
                        // emitted indices.
                        break REFINEMENT;
                    }
                }
            }
        }
        final int targetTests = budget;
        final int executedTests = iterations;
        final List<TestCase> seedTests = seeds;
        // Counts the whole list, including tests from earlier calls, so emitted minus
        // emittedTests.size() gives the accumulated count in the log.
        final int emitted = tests.size();
        final long completeTests =
                tests.stream().filter(test -> !test.getIncompletenessReason().isPresent()).count();
        final double seconds = context.getPhaseTimer().getTotalSeconds();
        // Average time per iteration; for example, 2.5 s over 50 iterations gives 50.0 ms.
        final double ms = seconds * 1000.0 / executedTests;
        LOGGER.debug(
                "Refinement loop done: {} seeds, {}+{} new+accumulated tests, {}+{} tests+partial tests, {}/{} its",
                seedTests.size(),
                emittedTests.size(),
                emitted - emittedTests.size(),
                completeTests,
                emitted - completeTests,
                executedTests,
                targetTests);
        LOGGER.debug(
                "Refinement took {}s, {}ms per iteration",
                String.format("%.3f", seconds),
                String.format("%.1f", ms));
        // The phase report is built only when a nonzero budget was requested; the verbose lap and
        // duration dumps additionally require verboseLogging.
        if (targetTests != 0) {
            if (verboseLogging) {
                LOGGER.debug("Laps of {}: {}", targetMethod.getExecutable(),
                        context.getPhaseTimer().getLaps());
                LOGGER.debug("Durations of {}: {}", targetMethod.getExecutable(),
                        context.getPhaseTimer().getDurations());
            }
            context.getPhaseTimer().buildReport();
        }
        final PhaseTimer timer = context.getPhaseTimer();
        final List<TimeSeriesView> jobs = new ArrayList<>();
        // Forwards the timeline and each analysis timing series to the consumer, in this fixed
        // order.
        jobs.add(new TimeSeries(timer.timeline));
        jobs.add(new TimeSeries(timer.objectAssign));
        jobs.add(new TimeSeries(timer.staticAnalysis));
        jobs.add(new TimeSeries(timer.argumentAnalysis));
        jobs.add(new TimeSeries(timer.mockMethodAnalysis));
        jobs.add(new TimeSeries(timer.staticCallAnalysis));
        for (final TimeSeriesView job : jobs) {
            testConsumer.accept(job);
        }

        assert fallback != null : "Refinement loop didn't evaluate any test at all";

        // Throws only if the list is still empty, including tests from earlier calls. The most
        // specific reason is used first: the run message, then the diagnosed exception, then
        // TestIncompleteMessage wrapping the incompleteness message if there is one.
        if (tests.isEmpty()) {
            if (fallback.message != null) {
                throw new BaseException(fallback.message);
            }
            if (fallback.exception != null) {
                throw new BaseException(diagnoseFailure(fallback.exception));
            }
            throw new BaseException(
                    new TestIncompleteMessage(
                            fallback.reasons.message != null
                                    ? new BaseException(fallback.reasons.message)
                                    : null));
        }

        return tests;
    }

    /**
     * Maps a failure to a user-facing message. Class-loading failures are checked first, either
     * directly or wrapped once in an InvocationTargetException.
     */
    @VisibleForTesting
    private static BaseMessage diagnoseFailure(final Throwable cause) {
        // Class-loading failures raised directly are diagnosed together with the security manager
        // violations recorded so far.
        if (cause instanceof TypeNotPresentException
                || cause instanceof NoClassDefFoundError
                || cause instanceof ClassNotFoundException) {
            return LimitationExceptionUtil.diagnoseClassLoadingException(
                    cause, UserCodeSecurityManager.INSTANCE.getViolations());
        }
        // An InvocationTargetException is unwrapped exactly once. For example, if it wraps an
        // IllegalArgumentException, the result is a NoNonThrowingInputsMessage for the inner
        // exception, not for the wrapper.
        if (cause instanceof InvocationTargetException) {
            final Throwable throwable = cause.getCause();
            if (throwable instanceof TypeNotPresentException
                    || throwable instanceof NoClassDefFoundError
                    || throwable instanceof ClassNotFoundException) {
                return LimitationExceptionUtil.diagnoseClassLoadingException(
                        throwable, UserCodeSecurityManager.INSTANCE.getViolations());
            }
            return new NoNonThrowingInputsMessage(throwable);
        }
        // For a policy exception, the message carried by its cause is returned as is.
        if (cause instanceof ForbiddenByPolicyException) {
            return ((ForbiddenByPolicyException) cause).getCause().getBaseMessage();
        }
        if (cause instanceof ExceptionInInitializerError) {
            return LimitationExceptionUtil.diagnoseExceptionInInitializerError(
                    (ExceptionInInitializerError) cause);
        }
        // Searches the whole cause chain for an AssertionError whose message contains the CSRF
        // token text, and reports it as a CSRF limitation.
        final Optional<BaseMessage> limitedMessage =
                ThrowableUtils.findInCauses(cause, AssertionError.class)
                        .filter(
                                assertionError ->
                                        assertionError.getMessage() != null
                                                && assertionError
                                                .getMessage()
                                                .contains("CSRF Token has been associated to this client"))
                        .map(assertionError -> new CsrfEnabledMessage(assertionError.getMessage()));
        if (limitedMessage.isPresent()) {
            return limitedMessage.get();
        }
        // Walks the cause chain to any depth. For example, a RuntimeException wrapping a
        // BaseException with a SandboxingPolicyViolationMessage yields that message.
        Throwable throwable = cause;
        while (throwable != null) {
            if (throwable instanceof BaseException
                    && ((BaseException) throwable).getBaseMessage()
                    instanceof SandboxingPolicyViolationMessage) {
                return ((BaseException) throwable).getBaseMessage();
            }
            throwable = throwable.getCause();
        }
        // Any other failure is reported as the target having no inputs that run without throwing.
        return new NoNonThrowingInputsMessage(cause);
    }

    /**
     * Creates and runs a variation of the test case of the given action, or returns {@code null} if
     * the action produced no test case.
     */
    @Nullable
    private TestResult varyAndRun(
            final Action action, final int iteration, final boolean executeInSubprocess) {
        // Generate one variation of the test case
        LOGGER.trace("Iteration {}: Varying test case by {}", iteration, action);
        // The timer scope is opened and closed by hand because expansion must stay visible after
        // it; it is closed on both the success and the failure path.
        final PhaseTimer.TimerScope ignored = context.getPhaseTimer().timeByTarget(action);
        final ActionSet expansion;
        try {
            expansion = action.expand(iteration);
        } catch (Throwable t) {
            // If closing the scope also fails, that failure is added as suppressed, so the
            // exception from expand is the one rethrown.
            try {
                ignored.close();
            } catch (Throwable t2) {
                t.addSuppressed(t2);
            }
            throw t;
        }
        ignored.close();
        // An expansion without a test case only queues its child actions; returning null makes
        // refine skip its stop checks for this iteration.
        if (!expansion.testCase.isPresent()) {
            pool.addAll(expansion.actions);
            return null;
        }
        // The origin is cleared before the duplicate check and before execution.
        expansion.testCase.get().setOrigin(Optional.empty());
        final TestCase tir = expansion.testCase.get();
        final boolean initial = action instanceof InitialAction;

        // Execute, unless it is a duplicate
        if (!pool.markSeen(tir)) {
            // A test already seen is not executed again; the skipped result adds nothing to the
            // pool, the trackers or the tests below.
            return new TestResult(tir, iteration, action, IncompletenessReasons.createSkipped());
        }
        final RunResult run;
        try (final PhaseTimer.TimerScope ignored2 = context.getPhaseTimer().timeMiscellaneous()) {
            // The initial flag selects the initial execution timeout instead of the soft timeout
            // in executeTest.
            run = executeTest(tir, iteration, initial);
        }

        // Evaluate coverage of the test run
        final boolean enumNovelty = enumTracker.isNovel(run);
        // Novelty is checked against both trackers before either records this run; recording
        // happens only after classification, and only for complete or emitted results.
        final boolean classMinima = resultTracker.isNovel(run);
        // Can be true only while no emitted test contains a rejected statement.
        final boolean improvesCompleteTest =
                allSeedsComplete && hasRejectedStatement(tir);
        final boolean unstubbedCalls =
                UnstubbedInvocations.anyUnstubbedCalls(
                        tir, run.valuesByVariable, run.mockInvocations, context.getTypeInstantiator());

        // The first matching branch decides. Run messages and linkage errors are handled before
        // any coverage is considered.
        final IncompletenessReasons incomplete;
        // A timeout in the arrange or act section is skipped, whatever coverage the run reached.
        if (run.message != null
                && run.message instanceof TimeoutInArrangeOrActSectionMessage) {
            incomplete = IncompletenessReasons.createSkipped();
        } else if (run.message != null
                && (run.message instanceof SpringContextCreationMessage
                || run.message instanceof SpringBeanLookupMessage
                || run.message instanceof TemporaryFilesCreatedButNotDeletedMessage)) {
            // Spring context, bean lookup and leftover temporary file messages keep only the
            // initial action's test, emitted with that message; variations with these messages are
            // skipped.
            incomplete =
                    initial
                            ? IncompletenessReasons.emittedWithMessage(run.message)
                            : IncompletenessReasons.createSkipped();
        } else if (run.message != null) {
            // Any other run message counts as an internal error: it is logged within the error
            // budget and skipped. A VirtualThreadsMessage from executeTest ends here.
            logInternalError(tir, run.message);
            incomplete = IncompletenessReasons.createSkipped();
        } else if (FailureClassifier.isLinkageError(run.fatalError)) {
            incomplete = IncompletenessReasons.createSkipped();
        } else if (FailureClassifier.isLinkageError(run.exception)) {
            incomplete = IncompletenessReasons.createSkipped();
        } else {
            // True for an initial action while the enum tracker has recorded nothing yet, which
            // lets a seed be kept even without new coverage.
            final boolean enumeratorNeedingMatches =
                    initial && enumTracker.isEmpty();
            // If none of the four reasons holds, the run adds nothing and is not emitted.
            if (!classMinima
                    && !enumNovelty
                    && !enumeratorNeedingMatches
                    && !improvesCompleteTest) {
                incomplete = IncompletenessReasons.notEmitted();
            } else if (run.fatalError != null) {
                // A fatal error is emitted with a diagnosed message only if FailureClassifier
                // treats it as transient and the seed still needs enum matches; otherwise it is
                // marked incomplete.
                incomplete =
                        FailureClassifier.isTransient(run.fatalError) && enumeratorNeedingMatches
                                ? IncompletenessReasons.emittedWithMessage(diagnoseFailure(run.fatalError))
                                : IncompletenessReasons.incomplete();
            } else if (unstubbedCalls && !executeInSubprocess) {
                // Unstubbed calls in an in-process run make it incomplete before any exception is
                // looked at.
                incomplete = IncompletenessReasons.incomplete();
            } else {
                // Set when unstubbed calls occur, the target's kind is not NO_RETURN and the
                // return value is null; it downgrades clean runs from emitted to incomplete. A
                // NO_RETURN target never sets it.
                final boolean stubbedPrerequisiteMarker =
                        unstubbedCalls
                                && !targetMethod.getKind().equals(ExecutableKind.NO_RETURN)
                                && run.returnValue == null;
                // A clean, complete run is emitted only for class coverage novelty or a
                // rejected-statement improvement; enum novelty alone is not enough.
                if (run.exception == null
                        && (classMinima || improvesCompleteTest)
                        && run.complete) {
                    incomplete =
                            stubbedPrerequisiteMarker
                                    ? IncompletenessReasons.incomplete()
                                    : IncompletenessReasons.emittedReasons();
                } else if (run.exception == null
                        && enumeratorNeedingMatches
                        && run.complete) {
                    // A complete initial run that the empty enum tracker still needs is emitted on
                    // the same terms as above.
                    incomplete =
                            stubbedPrerequisiteMarker
                                    ? IncompletenessReasons.incomplete()
                                    : IncompletenessReasons.emittedReasons();
                } else if (run.exception != null) {
                    // Targets that are MockMvc.perform calls, or runs with unstubbed calls, are
                    // marked incomplete when they throw.
                    final ExecutableInvocation invocation = tir.getTarget().getInvocation();
                    final boolean mockMvcPerform =
                            invocation.getExecutable().getName().equals("perform")
                                    && invocation.getReceiver()
                                    .getType()
                                    .getName()
                                    .equals("org.springframework.test.web.servlet.MockMvc");
                    if (mockMvcPerform || unstubbedCalls) {
                        incomplete = IncompletenessReasons.incomplete();
                    } else {
                        // Collects every class referenced by the test's setup and body, without
                        // duplicates.
                        final Set<Class<?>> stubbedClasses =
                                Stream.concat(
                                        ReferencedClasses
                                                .fromSetup(tir.getSetup())
                                                .stream(),
                                        ReferencedClasses
                                                .fromStatements(
                                                        tir
                                                                .getBody()
                                                                .getStatements())
                                                .stream())
                                        .collect(StreamCollectors.toSet());
                        // Thrown from a referenced class, and not one of the common failure types
                        boolean sameAsStubbed = false;
                        // Matches only when one of these classes explicitly threw the exception
                        // and none of the four common failure types appears anywhere in its cause
                        // chain.
                        for (final Class<?> stubbed : stubbedClasses) {
                            if (ThrowableUtils.explicitlyThrew(stubbed.getName(), run.exception)
                                    && !ThrowableUtils.findInCauses(run.exception, NullPointerException.class).isPresent()
                                    && !ThrowableUtils.findInCauses(run.exception, AssertionError.class).isPresent()
                                    && !ThrowableUtils.findInCauses(run.exception, ClassCastException.class).isPresent()
                                    && !ThrowableUtils.findInCauses(run.exception, IndexOutOfBoundsException.class)
                                    .isPresent()) {
                                sameAsStubbed = true;
                                break;
                            }
                        }
                        if (sameAsStubbed) {
                            // Even an exception thrown by a referenced class is emitted only if
                            // the run also adds class coverage.
                            incomplete =
                                    classMinima
                                            ? IncompletenessReasons.emittedReasons()
                                            : IncompletenessReasons.incomplete();
                        } else if (run.exception instanceof ForbiddenByPolicyException
                                && context.getExceptionMatcher().isExpected(run.exception)
                                || !FailureClassifier.isTransient(run.exception)) {
                            // Because && binds tighter than ||, this branch is taken for an
                            // expected policy exception or for any exception that
                            // FailureClassifier does not treat as transient.
                            incomplete = IncompletenessReasons.incomplete();
                        } else {
                            // The remaining transient exceptions are emitted together with their
                            // diagnosed message.
                            final BaseMessage message = diagnoseFailure(run.exception);
                            incomplete = IncompletenessReasons.emittedWithMessage(message);
                        }
                    }
                } else {
                    // Reached by runs without an exception that are not complete, or whose only
                    // novelty is in enums.
                    incomplete = IncompletenessReasons.incomplete();
                }
            }
        }

        final TestResult result =
                new TestResult(
                        tir,
                        iteration,
                        action,
                        incomplete,
                        run.recordedValues,
                        run.valuesByVariable,
                        run.mockInvocations,
                        run.exception,
                        run.message,
                        run.stubbed);
        // Skipped results leave the pool, trackers, recorder and test list untouched.
        if (!result.reasons.skipped) {
            if (result.reasons.complete) {
                // Only complete results feed the enum tracker, the child actions of the expansion
                // and the recorder.
                enumTracker.record(run);
                pool.addAll(expansion.actions);
                context.getRecorder().store(result.target, result.recordedValues);
            }
            // Every non-skipped result adds the context's follow-up actions and raises the budget
            // of its root action by the computed priority.
            pool.addAll(context.collectFor(result));
            pool.increaseBudget(result.method.getRoot(), context.getPriority(result));
            if (result.reasons.emitted) {
                // Recording here means later runs with the same coverage are no longer novel for
                // classMinima.
                resultTracker.record(run);
                final TestCase test = expansion.testCase.get();
                // Once any emitted test contains a rejected statement, improvesCompleteTest stays
                // false for the rest of this loop.
                allSeedsComplete = allSeedsComplete && !hasRejectedStatement(test);
                if (result.reasons.message == null) {
                    assert !test.getIncompletenessReason().isPresent() : "No reasons inherited";
                } else {
                    // Emitted tests that carry a message are marked incomplete with it before
                    // being stored.
                    test.setIncompletenessReason(result.reasons.message);
                }
                tests.add(test);
            }
        }
        return result;
    }

    /** Whether the test contains a rejected statement, not counting excluded statements. */
    private static boolean hasRejectedStatement(final TestCase test) {
        // Filters by exact class equality, so subclasses of ExcludedStatement are still checked
        // for rejection.
        return test.getBody().<Statement>getStatements().stream()
                .filter(statement -> !statement.getClass().equals(ExcludedStatement.class))
                .anyMatch(Statement::isRejected);
    }

    private void logInternalError(final TestCase test, final BaseMessage message) {
        // The budget is decremented before anything is logged; with the starting value of 3, the
        // fourth and later errors return here.
        if (errorBudget > 0) {
            errorBudget--;
        } else {
            return;
        }
        LOGGER.info(LOG_MARKER, "Internal error when executing a test, ignoring and continuing");

        final String source;
        try {
            // A failure to generate the source is rethrown as a BaseException; it is not caught in
            // varyAndRun or refine, so it ends the refinement.
            source = SourceGenerator.generate(configuration, test);
        } catch (final Exception e) {
            LOGGER.debug("Unable to write Java source of " + test, e);
            throw new BaseException(new UnexpectedMessage("Unable to write test Java source: ", e));
        }

        LOGGER.info(LOG_MARKER, "The test:{}{}", System.lineSeparator(), source);
        LOGGER.info(LOG_MARKER, "The error:{}{}", System.lineSeparator(), message);
    }

    /**
     * Runs the given test and returns what it recorded and covered.
     */
    @CallsUserCodeUnprotected
    private RunResult executeTest(
            final TestCase test, final int iteration, final boolean initialExecution) {
        // Initial actions get the initial execution timeout; variations get the soft timeout.
        final long timeout =
                initialExecution
                        ? (context.getTimeouts().getInitialExecutionTimeout().toMillis())
                        : (context.getTimeouts().getSoftTimeout().toMillis());
        try {
            // The scenario is built before execution, and its recorded values and mock invocations
            // are read after the run.
            final TestScenario scenario = context.toExpression(test);
            // MDC is thread-local, so the caller's map is captured here and restored inside the
            // task; the copy is null when the caller has no context set.
            final Map<String, String> contextMap = MDC.getCopyOfContextMap();
            final ReplayResult result =
                            SafeTimedExecutor
                                    .run(
                                            timeout,
                                            () -> {
                                                if (contextMap != null) {
                                                    MDC.setContextMap(contextMap);
                                                }
                                                // Runs the test without recording, with the boolean
                                                // options passed as they stand.
                                                return ReplayRunner.run(
                                                        test,
                                                        test.getBody().getEnvironment(),
                                                        scenario,
                                                        ReplayRunner.RecordMode.DONT_RECORD,
                                                        true,
                                                        false,
                                                        true);
                                            },
                                            WrapExceptionsInBaseException::run,
                                            null);
            // Any BaseException raised by this check is caught below and turned into a run
            // message.
            SandboxMonitor.checkAfterRun();
            // The flag is reset before throwing; the BaseException is caught below, so the run
            // ends as a failed RunResult with a VirtualThreadsMessage.
            if (VirtualThreadBuilderRuntime.wasCallFound()) {
                VirtualThreadBuilderRuntime.reset();
                throw new BaseException(new VirtualThreadsMessage());
            }
            // The coverage of path counters is captured as an immutable snapshot at the end of the
            // run.
            return new RunResult(
                    scenario.getRecordedValues(),
                    scenario.getMockContext().getMockMethodInvocations(),
                    result.getArguments(),
                    result.getReturnValue(),
                    result.exception,
                    result.fatalError,
                    null,
                    result.valuesByVariable,
                    EdgeCoverageRuntime.getPathCounters().getImmutableCopy(),
                    result.isComplete(),
                    result.stubbed);
        } catch (final InvalidTirException iae) {
            // Invalid TIR is not turned into a run message; it propagates as an unexpected error
            // and stops the refinement.
            throw new BaseException(new UnexpectedMessage("Cannot fuzz invalid TIR", iae));
        } catch (final BaseException be) {
            // A failed run carries only the message, no values, no exception and complete set to
            // false; a coverage snapshot is still taken.
            return new RunResult(
                    null,
                    new MockMethodInvocations(),
                    null,
                    null,
                    null,
                    null,
                    be.getBaseMessage(),
                    Collections.emptyMap(),
                    EdgeCoverageRuntime.getPathCounters().getImmutableCopy(),
                    false,
                    false);
        } finally {
            // Resets the sandbox monitor on every path, including the exceptions that propagate.
            SandboxMonitor.reset();
        }
    }
}
