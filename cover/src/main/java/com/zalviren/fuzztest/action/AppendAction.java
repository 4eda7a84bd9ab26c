package com.zalviren.fuzztest.action;

import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.tir.Binding;
import com.zalviren.tir.Defaults;
import com.zalviren.tir.TermEditor;
import com.zalviren.tir.TermEditors;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.term.core.Term;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;

/** Create a new action appending a statement to the end. */
public class AppendAction extends StepAction {
    private static final Logger log = LoggerFactory.getLogger(AppendAction.class);

    /** New item to append. */
    private DirectCallResult item;
    /** Label of the item. */
    private String label;

    /**
     * The index argument becomes the base rank and testId becomes the base index, following
     * StepAction's parameter order.
     */
    public AppendAction(
            final TestCase testCase,
            final int parentId,
            final int generation,
            final int testId,
            final InitialAction root,
            final int cost,
            final Term.Reference step,
            final DirectCallResult item,
            final String label,
            final int index,
            final int weight,
            final Map<Integer, Integer> budgets) {
        super(testCase, parentId, generation, testId, root, cost, index, weight, budgets, step);
        this.item = item;
        this.label = label;
    }

    /**
     * Edits a copy, so this action's own test case stays unchanged. A missing step reference fails
     * with AssertionError.
     */
    @Override
    public final ActionSet expand(final int testId) {
        // Grab a copy of our test.
        final TestCase copy = this.testCase.copyWithOwnSteps();

        // Get current step.
        final Term stepTerm =
                copy.getBlock()
                        .find(step)
                        .orElseThrow(
                                () ->
                                        new AssertionError(
                                                "Step reference "
                                                        + step
                                                        + " expected to exist in TIR"));
        // Apply the item's transform to the step.
        final Binding target = (Binding) item.call.apply(stepTerm);
        final TermEditor tir = TermEditors.forTerm(copy, stepTerm);
        // Every unbound name in the target gets a one-element list holding the default value.
        tir.bind(
                target,
                (type, name) -> Collections.singletonList(Defaults.defaultValue()));
        tir.write(target);

        // Counts one more append at this step id. With no entry yet the count starts at 0, so the
        // first append stores 1.
        budgets.put(getStep().id(), budgets.getOrDefault(getStep().id(), 0) + 1);

        // Return the modified copy.
        return new ActionSet(copy);
    }

    /** Appends the item to the description. */
    @Override
    protected final void appendDetails(final StringBuilder str) {
        super.appendDetails(str);
        str.append(": append ");
        str.append(item);
    }

    /** Equal if the base is equal and the items match. */
    @Override
    public boolean equals(final Object obj) {
        // Equal actions carry the same item, so they hash alike.
        return super.equals(obj) && item.equals(((AppendAction) obj).item);
    }

    /** Return base hash combined with the item's rank. */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), item.rank);
    }
}
