/*
 * Declares the plug-in hook that contributes extra actions for one term of a test case.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Action;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.term.core.Term;

import java.util.Map;
import java.util.function.Consumer;

/** Interface for classes implementing actions creating new actions from a current state. */
public interface ActionGenerator {

    /**
     * Actions go to the callback instead of being returned; CandidateExpander passes its own
     * list's add method and the next generation number.
     */
    void generate(
            TestCase testCase,
            Term nextStep,
            int parentId,
            int generation,
            int testId,
            InitialAction root,
            int cost,
            int rank,
            int weight,
            Map<Integer, Integer> budgets,
            Consumer<Action> action);
}
