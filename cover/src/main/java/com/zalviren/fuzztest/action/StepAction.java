package com.zalviren.fuzztest.action;

import com.zalviren.fuzztest.engine.Action;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.term.core.Term;

import java.util.Map;
import java.util.Objects;

/**
 * Base for actions tied to one step of the test; equality and hashing both include that step
 * reference.
 */
public abstract class StepAction extends Action {

    /** Step at which this action applies. */
    protected final Term.Reference step;

    /**
     * The step is passed last and kept here, after the base constructor has stored the shared
     * fields.
     */
    protected StepAction(
            final TestCase testCase,
            final int parentId,
            final int generation,
            final int index,
            final InitialAction root,
            final int cost,
            final int rank,
            final int weight,
            final Map<Integer, Integer> budgets,
            final Term.Reference step) {
        super(testCase, parentId, generation, index, root, cost, rank, weight, budgets);
        this.step = step;
    }

    public final Term.Reference getStep() {
        return step;
    }

    /** Appends the step to the description. */
    @Override
    protected void appendDetails(final StringBuilder str) {
        str.append(" at step ").append(step);
    }

    /** Equal if the base class is equal and the other StepAction has the same step. */
    @Override
    public boolean equals(final Object obj) {
        // The cast is reached only when super.equals returns true, because && stops at a false
        // base result.
        return super.equals(obj) && step.equals(((StepAction) obj).step);
    }

    /** Returns base class hashCode, combined with the current step. */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), step.hashCode());
    }
}
