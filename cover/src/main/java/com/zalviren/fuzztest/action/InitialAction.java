/*
 * Represents the first action of a search. It holds a test case, expands to an action set
 * containing that same test case with no further actions, and describes itself by its id and
 * statements.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Action;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.tir.TestCase;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

public final class InitialAction extends Action {

    /**
     * Passes fixed base values with no root and a new, empty LinkedHashMap as the budgets map.
     */
    public InitialAction(final TestCase testCase, final int index) {
        super(
                testCase,
                index,
                0,
                -1,
                null,
                2,
                1000,
                0,
                new LinkedHashMap<Integer, Integer>());
    }

    @Override
    public final ActionSet expand(final int testId) {
        return new ActionSet(testCase, Collections.emptyList());
    }

    @Override
    public final String toString() {
        return "InitialAction "
                + testId
                + ": "
                + testCase.getBlock()
                        .getStatements()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.joining("; "));
    }
}
