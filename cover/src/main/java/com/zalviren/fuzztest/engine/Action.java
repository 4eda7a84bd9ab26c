package com.zalviren.fuzztest.engine;

import com.zalviren.fuzztest.action.InitialAction;
import com.zalviren.tir.TestCase;
import com.zalviren.util.EqualityHelper;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Defines an action that can be undertaken on a TestCase, such as expanding it.
 */
public abstract class Action implements Comparable {

    protected final TestCase testCase;

    protected final int cost;

    protected final int rank;

    protected final int weight;

    protected final int testId;

    protected final int generation;

    protected final int parentId;

    /**
     * Note that this is set to null when Action instance itself is an InitialAction.
     */
    @Nullable
    protected final InitialAction root;

    /**
     * Budgets carried by this action.
     */
    protected final Map<Integer, Integer> budgets;

    /**
     * root must be null exactly when this is an InitialAction, because getRoot relies on it. The
     * budgets map is stored as passed.
     */
    protected Action(final TestCase testCase, final int testId, final int generation,
            final int parentId, @Nullable final InitialAction root, final int cost, int rank,
            int weight, final Map<Integer, Integer> budgets) {
        this.testCase = testCase;
        this.testId = testId;
        this.generation = generation;
        this.parentId = parentId;
        this.root = root;
        this.cost = cost;
        this.rank = rank;
        this.weight = weight;
        this.budgets = budgets;
    }

    public abstract ActionSet expand(int testId);

    public final int getCost() {
        return cost;
    }

    public final TestCase getTestCase() {
        return testCase;
    }

    public final int getGeneration() {
        return generation;
    }

    /**
     * An InitialAction is its own root, so while that invariant holds the result is never null.
     */
    public final InitialAction getRoot() {
        if (root == null) {
            assert this instanceof InitialAction : "Root action expected to be InitialAction";
            return (InitialAction) this;
        }
        return root;
    }

    public final Map<Integer, Integer> getBudgets() {
        return budgets;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("(rank=").append(rank).append(") ");
        builder.append("in test ").append(testId);
        builder.append(" parent ").append(parentId);
        builder.append(" generation ").append(generation);
        // Goes through getRoot, so a non-initial action built with a null root fails here instead
        // of printing.
        builder.append(" root ").append(getRoot().testId);
        appendDetails(builder);
        return builder.toString();
    }

    /**
     * Can be overridden to customise output when logging this action.
     *
     * @param builder output into which to write additional details
     */
    protected void appendDetails(final StringBuilder builder) {
        // Do nothing
    }

    /**
     * Only the exact class and the statement list count; rank, cost, testId and root are ignored,
     * which is what lets distinct in ActionQueue.trim merge same-bodied actions. hashCode must
     * stay in step.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final Action other = (Action) o;
        return (EqualityHelper.equal(testCase.getBody().getStatements(),
                other.testCase.getBody().getStatements()));
    }

    @Override
    public int hashCode() {
        List<?> statements = testCase.getBody().getStatements();
        return EqualityHelper.hash(statements, 3);
    }

    /**
     * Negating puts higher ranks first, so ranks 5 and 2 sort as 5, 2. Equal ranks compare as 0
     * even when equals is false, and a non-Action argument throws ClassCastException.
     */
    @Override
    public int compareTo(Object o) {
        Action other = (Action) o;
        // Compare actions by rank, highest ranks float up/first
        // It is safe to ignore integer overflow for both negation and Integer.compare()
        return -Integer.compare(this.rank, other.rank);
    }
}
