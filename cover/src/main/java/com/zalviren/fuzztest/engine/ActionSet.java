package com.zalviren.fuzztest.engine;

import com.zalviren.tir.TestCase;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * A set of new actions created by expanding a TestCase.
 */
public final class ActionSet {
    /**
     * Shared instance with no test case and an immutable empty list, so callers must not add to
     * its actions.
     */
    public static final ActionSet EMPTY = new ActionSet(Optional.empty(), Collections.emptyList());
    public final Optional<TestCase> testCase;

    /**
     * Lists passed in are stored without copying, so the caller's later changes show through.
     */
    public final Collection<Action> actions;

    /**
     * Constructs an action set with the given testCase, and an empty collection of actions.
     *
     * @param testCase the testCase underpinning the action set
     */
    public ActionSet(final TestCase testCase) {
        this(Optional.of(testCase), Collections.emptyList());
    }


    /**
     * Constructs an action set with the given actions, and no testCase
     *
     * @param actions the resulting actions
     */
    public ActionSet(final List<Action> actions) {
        this(Optional.empty(), actions);
    }

    /**
     * Constructs an action set with the given testCase and actions
     *
     * @param testCase the testCase underpinning the action set
     * @param actions  the resulting actions
     */
    public ActionSet(final TestCase testCase, final List<Action> actions) {
        this(Optional.of(testCase), actions);
    }

    /**
     * Every public constructor ends here. Optional.of throws on a null testCase, so the list-only
     * constructor is the one to use when there is none.
     */
    private ActionSet(final Optional<TestCase> testCase, final Collection<Action> actions) {
        this.testCase = testCase;
        this.actions = actions;
    }

}
