package com.zalviren.fuzztest.session;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.tir.PlannedTest;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestContext;
import com.zalviren.tir.incompleteness.IncompletenessState;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This class wraps a test plan for a session.
 * <p>
 * The list of test cases together with the scenario that produced them.
 */
@DoesNotCallUserCode
public final class TestPlan {
    /**
     * List of tests produced as output of a test plan.
     */
    private final List<PlannedTest> tests;

    /**
     * Any messages associated with generating this plan.
     */
    public final List<BaseMessage> messages = new ArrayList<>();

    /**
     * The scenario this plan was generated from.
     */
    private final AbstractScenarioSource owner;

    /**
     * Constructs a test plan for a session using the supplied list of test
     * cases.
     *
     * @param tCases The list of test cases in this plan.
     * @param owner  The scenario that generated this plan.
     * @param ctx    The context each test case is wrapped with.
     */
    @DoesNotCallUserCode
    public TestPlan(final List<TestCase> tCases,
                    final AbstractScenarioSource owner,
                    final TestContext ctx) {
        // Every test case is wrapped with the same context, and the order of the input list is
        // kept.
        this(owner, tCases.stream().map(testCase -> new PlannedTest(testCase, ctx)).collect(Collectors.toList()));
    }

    /**
     * Constructs a test plan for a session using the supplied list of test
     * cases.
     *
     * @param owner The scenario that generated this plan.
     * @param tests The list of test cases in this plan.
     */
    @DoesNotCallUserCode
    public TestPlan(final AbstractScenarioSource owner,
                    final List<PlannedTest> tests) {
        // Every test is registered before the fields are set, and this also happens when the plan
        // is built through the other constructor.
        tests.stream()
                .map(PlannedTest::getTestCase)
                .forEach(TestCase::register);

        this.owner = owner;
        // The list is stored as given, so later changes made through the caller's reference show
        // in getTests.
        this.tests = tests;
    }

    /**
     * Constructs a test plan of tests found by a fallback scenario: each test carries the state's
     * reason why the scenario before it failed, unless the state discarded that reason.
     *
     * @param tests The tests of this plan.
     * @param owner The scenario that generated this plan.
     * @param state Why the plan comes from a fallback.
     */
    @DoesNotCallUserCode
    public TestPlan(final List<PlannedTest> tests,
                    final AbstractScenarioSource owner,
                    final IncompletenessState state) {
        this(owner, tests);
        state.getReason().ifPresent(
                reason -> tests.forEach(test -> test.getTestCase().setIncompletenessReason(reason)));
    }

    /**
     * Retrieves a list of Tests.
     *
     * @return The list of test cases in this test plan.
     */
    @DoesNotCallUserCode
    public final List<PlannedTest> getTests() {
        return this.tests;
    }

    /**
     * Retrieves the scenario that generated the test plan.
     *
     * @return The owning scenario of this plan.
     */
    @DoesNotCallUserCode
    public final AbstractScenarioSource getOwner() {
        return this.owner;
    }
}
