package com.zalviren.cover.ris.mock;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.extraction.model.graph.action.ActionOutcome;
import com.zalviren.cover.ris.extraction.model.graph.action.InvocationSite;
import com.zalviren.cover.ris.extraction.model.graph.action.MethodActions;
import com.zalviren.cover.ris.expression.UnknownExpr;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.MethodInvocation;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Resolves the invocation traces to be mocked for a specific context (check: MethodActions)
 *
 * @see MockPlanner for an explanation of the algorithm
 */
public class InvocationCollector {

    private static final Logger LOG = LoggerFactory.getLogger(InvocationCollector.class);

    private final MethodActions instance;
    private final TestDocument context;
    private final Collection<InvocationRecord> configuredInvocations;

    public InvocationCollector(
            TestDocument context, MethodActions instance, Collection<InvocationRecord> configuredInvocations) {
        this.context = context;
        this.instance = instance;
        // The collector only reads the invocations through a view, and changes the caller makes to
        // the backing collection stay visible.
        this.configuredInvocations = Collections.unmodifiableCollection(configuredInvocations);
    }

    /**
     * Resolves all the invocations for the MethodActions instance, as prepared in the constructor
     *
     * <p>Resolution occurs in four steps
     *
     * <ol>
     *   <li>extract configured invocations for block
     *   <li>remove configured from known (received as input)
     *   <li>keep only method invocations other than equals and hashCode
     *   <li>remove supertypes
     * </ol>
     *
     * <p>Remaining traces are unconfigured ones
     *
     * @return set of invocations that need mocking
     */
    public final List<MethodInvocation> resolveInvocations() {

        // assume that everything in instance has already been resolved
        Set<InvocationRecord> known = instance.getActions().stream()
                .map(action -> action.invocation)
                .collect(StreamCollectors.toSet());
        // A smaller set would mean two actions share one invocation record.
        assert instance.getActions().size() == known.size()
                : String.format(
                        "Expected sizes to match but instance.getActions().size() = %d and configuredInvocations.size()"
                                + " = %d",
                        instance.getActions().size(), known.size());

        // Candidates have results that are the mocked object itself (identity, not equals), are
        // not already handled, are method calls, and are not equals or hashCode.
        Collection<MethodInvocation> configuredInstance = configuredInvocations.stream()
                .filter(t -> t.result == instance.mockedValue)
                .filter(t -> !known.contains(t))
                .filter(t -> t instanceof MethodInvocation)
                .map(MethodInvocation.class::cast)
                .filter(t -> !(t.method.name.equals("equals") || t.method.name.equals("hashCode")))
                .collect(StreamCollectors.toSet());

        // The LinkedHashSet keeps the filtered order going into removeSupertypes.
        List<MethodInvocation> leaves = TypeHierarchyUtil.removeSupertypes(
                        new LinkedHashSet<>(configuredInstance), context.trace)
                .stream()
                .map(MethodInvocation.class::cast)
                .collect(Collectors.toList());

        // Sorting by the natural order of MethodInvocation makes the sequence of site
        // registrations repeatable.
        Collections.sort(leaves);

        for (MethodInvocation leaf : leaves) {
            InvocationSite site = instance.getSite(leaf.method);

            // A descriptor ending in "V" means a void return, e.g. "(I)V".
            boolean isVoid = leaf.method.descriptor.endsWith("V");

            ActionOutcome outcome;
            // Throwing calls need a placeholder even when void, while normal void calls need none.
            if (leaf.isExceptional() || !isVoid) {

                // The placeholder stands for the returned or thrown value until a later stage
                // resolves it.
                UnknownExpr returnValue =
                        instance.context.createVisitor().createUnknown(leaf.returnValue);
                if (leaf.isExceptional()) {
                    outcome = site.doThrow(leaf, returnValue);
                } else {
                    assert !isVoid : "Expected mocked method to not return void";
                    outcome = site.doReturn(leaf, returnValue);
                }
            } else {
                // A normally completing void call only has to be stubbed as doing nothing.
                outcome = site.doNothing(leaf);
            }
        }

        // Outcomes are already registered on the sites, so the caller just gets the leaves back to
        // drop from its pool.
        return leaves;
    }
}
