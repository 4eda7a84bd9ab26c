package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.system.DiagnosticLogger;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.Phase;
import com.zalviren.cover.logging.PhaseTracker;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.internalexception.UnexpectedMessage;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.TestPlan;
import com.zalviren.tir.PlannedTest;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.incompleteness.DiscardedReason;
import com.zalviren.tir.incompleteness.IncompletenessState;
import com.zalviren.tir.incompleteness.KeptReason;
import com.zalviren.tir2jdt.SourceGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Tries its subs in order, falling back to the next one when a sub throws or only creates
 * partial tests.
 */
@CallsUserCodeProtected
public class FallbackTestGenerator extends AbstractScenarioSource {

  private static final Logger logger = LoggerFactory.getLogger(FallbackTestGenerator.class);
  private final Configuration configuration;
  /**
   * List order is the order in which subs are tried; the policy applies only when that sub
   * succeeds as a fallback.
   */
  private final List<Pair<AbstractScenarioSource, IncompletenessPolicy>> subs;

  /**
   * Creates a new generator without subs.
   *
   * @param collector the target under test
   * @param configuration user configuration
   */
  public FallbackTestGenerator(final MethodGroup targets,
      final Configuration configuration) {
    super(targets);
    this.configuration = configuration;
    this.subs = new ArrayList<>();
  }

  public final void addSub(final AbstractScenarioSource sub) {
    // Subs added without a policy discard the first reason.
    addSubWithPolicy(sub, IncompletenessPolicy.DISCARD_REASON);
  }

  public final void addSubWithPolicy(
      final AbstractScenarioSource sub,
      final IncompletenessPolicy policy) {
    subs.add(Pair.of(sub, policy));
  }

  /**
   * A test is complete when it has no incompleteness reason.
   */
  private static long countComplete(final TestPlan testPlan) {
    return testPlan.getTests().stream()
            .filter(entry -> !entry.testCase.getIncompletenessReason().isPresent())
            .count();
  }

  /**
   * Every entry must have an incompleteness reason, or get() throws. One test is kept per reason
   * class, the first seen; the result order follows the map, not the input.
   */
  private static List<PlannedTest> dedupeByReason(final List<PlannedTest> testPlanEntries) {
    return testPlanEntries.stream()
            .collect(
                    Collectors.toMap(
                            entry -> entry.testCase.getIncompletenessReason().get().getClass(),
                            Function.identity(),
                            (k1, k2) -> k1)
            )
            .values()
            .stream()
            .collect(Collectors.toList());
  }

  /**
   * Asks each sub in order for a test plan, until one creates complete tests.
   *
   * @return The test plan created.
   * @throws BaseException the first error seen when no sub created any test.
   */
  @Override
  @CallsUserCodeProtected
  public TestPlan buildPlan() {
    PhaseTracker.setPhase(Phase.CREATING_PHASE);

    final List<TestPlan> pTestCases = new ArrayList<>();
    final ArrayList<BaseMessage> reasons = new ArrayList<>();

    // The sub at index 0 is the primary strategy; every later sub is a fallback.
    for (int i = 0; i < subs.size(); i++) {
      final AbstractScenarioSource sub = subs.get(i).getFirst();

      final boolean isFallback = i > 0;
      try {
        final TestPlan newTestPlan = sub.buildPlan();

        // Subs must return tests or throw; an empty plan is only caught when assertions are
        // enabled.
        assert (!newTestPlan.getTests().isEmpty()) :
                "Class '" + sub.getClass().getSimpleName()
                        + "' must return tests or throw";

        logOutcome(i + 1, sub, newTestPlan, null, this.configuration);
        // Pending changes are drained on success and on failure, so none stay behind in the sub.
        pendingChanges.addAll(sub.drainPendingChanges());

        // One complete test is enough; partial tests of this plan are then dropped.
        if (countComplete(newTestPlan) >= 1) {
          /* If we created some complete tests, return them immediately
             when this is not a fallback strategy, otherwise add them to the
             partial tests seen earlier, if any. */
          final List<PlannedTest> complete = newTestPlan.getTests().stream()
                  .filter(entry -> !entry.testCase.getIncompletenessReason().isPresent())
                  .collect(Collectors.toList());
          final TestPlan completeTests =
                  new TestPlan(newTestPlan.getOwner(), complete);
          // The primary's complete tests are returned as they are, without an incompleteness
          // state.
          if (!isFallback) {
            // Not part of a fallback, it is an original strategy, so take its tests
            return completeTests;
          }

          // Then this is a fallback strategy which was successful, add tests if
          // we had seen some partials earlier.
          final BaseMessage firstFallbackReason = firstReason(reasons);
          final IncompletenessPolicy policy = subs.get(i).getSecond();
          // The reasons list is never empty here: every earlier sub either threw or returned only
          // incomplete tests, and each adds a reason.
          final IncompletenessState state = policy.apply(firstFallbackReason);
          final TestPlan result = new TestPlan(
              completeTests.getTests().stream()
                  .map(PlannedTest::duplicate)
                  .collect(Collectors.toList()),
              completeTests.getOwner(),
              state);

          // Earlier partials are added only if the first partial plan is non-empty, its creator
          // accepts partials, and the policy kept the reason. Later partial plans are never used.
          if (pTestCases.isEmpty()
              || pTestCases.get(0).getTests().isEmpty()
              || !pTestCases.get(0).getOwner().acceptsPartials()
              || (state instanceof DiscardedReason)) {
            return result;
          }

          // There were some partial tests taken before!
          // Do not add tests that are incomplete for the same reason
          final TestPlan p = pTestCases.get(0);
          // The earlier partials are appended after the complete tests, one per reason class.
          result.getTests().addAll(dedupeByReason(p.getTests()));
          return result;
        }
        // if created only incomplete tests, mark them with the first reason seen
        // when falling back, and keep their reasons for the diagnostics
        if (isFallback) {
          // Partial tests from a fallback all take the first reason seen, and that reason is then
          // recorded again below.
          newTestPlan.getTests()
              .forEach(entry -> entry.testCase.setIncompletenessReason(firstReason(reasons)));
        }
        // Partial plans are stored in sub order; only the first one is ever read.
        pTestCases.add(newTestPlan);
        reasons.addAll(
            newTestPlan.getTests().stream()
                .map(entry -> entry.testCase.getIncompletenessReason())
                .filter(Optional::isPresent)
                .map(Optional::get)
                .collect(Collectors.toList()));
      } catch (BaseException be) {
        // Keep trying with the next sub
        logOutcome(i + 1, sub, null, be, this.configuration);
        pendingChanges.addAll(sub.drainPendingChanges());
        // A thrown error also counts as a reason, so a later fallback can be labelled with it.
        reasons.add(be.getBaseMessage());
      }
    }
    // all sub threw or had only partial tests and partial tests exist.
    if (!pTestCases.isEmpty()) {
      final TestPlan p = pTestCases.get(0);
      // No sub produced a complete test: the first partial plan is returned, with one test per
      // reason class.
      final TestPlan result = new TestPlan(p.getOwner(), dedupeByReason(p.getTests()));
      logger.debug(
          "All {} subs either threw or created only partial tests; "
              + "returning the {} partial tests created by '{}'",
          subs.size(),
          result.getTests().size(),
          result.getOwner());
      return result;
    }
    // All sub threw, throw the first error which was seen
    throw new BaseException(firstError(reasons));
  }

  @Override
  @CallsUserCodeProtected
  public TestPlan buildFallbackPlan() {
    // Unlike buildPlan, completeness is not checked: the first non-empty plan wins, and an empty
    // plan adds no reason.
    ArrayList<BaseMessage> reasons = new ArrayList<>();
    for (int i = 0; i < subs.size(); i++) {
      final AbstractScenarioSource sub = subs.get(i).getFirst();
      try {
        TestPlan plan = sub.buildFallbackPlan();
        pendingChanges.addAll(sub.drainPendingChanges());
        if (!plan.getTests().isEmpty()) {
          return plan;
        }
      } catch (BaseException be) {
        // Keep trying with the next sub
        logOutcome(i + 1, sub, null, be, this.configuration);
        pendingChanges.addAll(sub.drainPendingChanges());
        reasons.add(be.getBaseMessage());
      }
    }
    // Every sub may have returned an empty plan without throwing, which leaves no error to throw.
    throw new BaseException(reasons.isEmpty()
        ? new UnexpectedMessage("No sub created a fallback test") : firstError(reasons));
  }

  private BaseMessage firstError(ArrayList<BaseMessage> reasons) {
    assert !reasons.isEmpty() :
            "if no sub returned tests, then at least one sub must have thrown";
    logger.debug(
            "All {} subs failed to create any test, failing with first error seen",
            subs.size());
    // Reached only when every sub threw, so this is the error of the earliest sub.
    return reasons.get(0);
  }

  private static BaseMessage firstReason(final List<BaseMessage> reasons) {
    assert !reasons.isEmpty() : "There are no incompleteness reasons in the fallback";
    return reasons.get(0);
  }

  /**
   * Logs information about the failure (if threw) or success (if tests are
   * available) of the sub.
   *
   * @param order       which sub was just executed
   * @param sub         the sub
   * @param testPlan    the tests created by the sub
   * @param be          error thrown by the sub
   * @param configuration user configuration
   */
  private void logOutcome(final int order,
                          final AbstractScenarioSource sub,
                          final @Nullable TestPlan testPlan,
                          final @Nullable BaseException be,
                          final Configuration configuration) {
    // Callers pass either a plan or an error, never both.
    assert (testPlan == null) != (be == null) :
            "Exactly one of the two must be null";
    if (be != null) {
      final BaseMessage baseMessage = be.getBaseMessage();
      if (baseMessage != null) {
        // The exception is attached as cause only when the message has none, so an existing cause
        // is kept.
        if (baseMessage.getSerializableCause() == null) {
          baseMessage.initCause(be);
        }

        DiagnosticLogger.logMessage(
            configuration.getMessageFormatter(),
            String.format("Unable to create any test via '%s', %s/%s:",
                sub, order, this.subs.size()),
            baseMessage);
        return;
      }

      // Errors without a base message are only logged, not reported through the diagnostics.
      logger.debug("Unable to create any test via '{}', {}/{}:",
          sub,
          order,
          this.subs.size(),
          be);
      return;
    }

    final TestPlan newTestCases = testPlan;
    final int count = testPlan.getTests().size();
    long complete = countComplete(testPlan);
    // With at least one complete test the summary is logged and no test source is printed.
    if (complete >= 1) {
      logger.debug(
          "Created {}+{} tests and partial tests via '{}', {}/{}, returning all {}",
          complete,
          count - complete,
          sub,
          order,
          this.subs.size(),
          count);
      return;
    }

    logger.debug(
        "Created {} partial tests via '{}', {}/{}, here is the last one:",
        count,
        sub,
        order,
        this.subs.size());

    // Print the last partial test to help diagnose the limitation.
    final TestCase testCase =
        newTestCases.getTests().get(newTestCases.getTests().size() - 1).testCase;

    // Reached only when no test is complete, so the last test must carry a reason.
    assert testCase.getIncompletenessReason().isPresent()
        : "Expected incompleteness reason to be present";

    // Compute source file.
    String sourceCode;
    // Printing a partial test can fail; any Exception or AssertionError becomes a placeholder text
    // so that logging never breaks plan building.
    try {
      sourceCode = SourceGenerator.generate(configuration, testCase);
    } catch (Exception | AssertionError exc) {
      sourceCode = "Unable to get source code: " + exc;
    }
    logger.debug("== begin partial test ==");
    logger.debug("Test:{}{}", System.lineSeparator(), sourceCode);
    logger.debug("== end partial test ==");
  }

  /**
   * Predicate to test if a class is unsupported by this class. Containing a sub that is unsupported
   * will make this unsupported as well.
   *
   * @return true if this is unsupported.
   */
  @Override
  @DoesNotCallUserCode
  public boolean isUnsupported() {
    // One unsupported sub is enough to make the whole generator unsupported.
    return subs.stream().map(Pair::getFirst).anyMatch(AbstractScenarioSource::isUnsupported);
  }

  /**
   * Describe this creation strategy in the tests produced.
   *
   * @return description to use in generated test case.
   */
  @Override
  public final String describe() {
    return "SwF";
  }

  @DoesNotCallUserCode
  @Override
  public String toString() {
    final String fsms = subs.stream()
            .map(Pair::getFirst)
            .map(AbstractScenarioSource::toString)
            .collect(Collectors.joining(", ", "(", ")"));
    return this.getClass().getSimpleName() + fsms;
  }

  /**
   * An incompleteness policy decides, for a fallback sub, whether the first
   * incompleteness reason seen is kept or discarded.
   */
  public interface IncompletenessPolicy {

    /**
     * Policy registered by default that discards the error message.
     */
    IncompletenessPolicy DISCARD_REASON = new IncompletenessPolicy() {
      @Override
      public IncompletenessState apply(final BaseMessage message) {
        return new DiscardedReason();
      }
    };

    /**
     * Policy that keeps the error message.
     */
    IncompletenessPolicy KEEP_REASON = new IncompletenessPolicy() {
      @Override
      public IncompletenessState apply(final BaseMessage message) {
        return new KeptReason(message);
      }
    };

    /**
     * Get the incompleteness state given the first reason seen.
     *
     * @param message first incompleteness reason seen
     * @return incompleteness state from the reason
     */
    IncompletenessState apply(final BaseMessage message);
  }
}
