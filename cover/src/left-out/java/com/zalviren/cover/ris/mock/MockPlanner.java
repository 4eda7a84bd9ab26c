package com.zalviren.cover.ris.mock;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.testability.MutMustBeMockedMessage;
import com.zalviren.cover.ris.extraction.ExtractionOptions;
import com.zalviren.cover.ris.extraction.SpringMode;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.c.a.graph.ChainBuilder;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.extraction.model.graph.action.ActionOutcome;
import com.zalviren.cover.ris.extraction.model.graph.action.MethodActions;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.trace.Bean;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.MethodInvocation;
import com.zalviren.cover.ris.trace.TraceElement;
import com.zalviren.shaded.org.objectweb.asm.Type;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Plans a test class such that it has all the necessary mocks to be used as target of a successful
 * test
 *
 * <p>The algorithm works as follows:
 *
 * <ol>
 *   <li>pick MethodActions instance
 *   <li>find invocation that needs fixing
 *   <li>find all invocations that need to be mocked to get to it
 *   <li>for each such invocation
 *       <ol>
 *         <li>handle each based on its type
 *         <li>mark as handled otherwise
 *       </ol>
 *   <li>expr dependencies are only registered but not installed by this pass
 *   <li>iterate
 * </ol>
 *
 * The loop stops when no change can be detected in the program
 */
public class MockPlanner {

    private static final Logger LOG = LoggerFactory.getLogger(MockPlanner.class);
    private final StepGraph model;
    private final TestDocument context;
    private final ExtractionOptions fileLoader;

    public MockPlanner(TestDocument context, ExtractionOptions fileLoader) {
        this.context = context;
        this.model = context.inputFlow;
        this.fileLoader = fileLoader;
    }

    /** Iterates over blocks and their unknown leaves */
    public final void planMocks() {
        // The method under test is looked up as a graph step so its receiver can be inspected.
        InvocationRecord invocation = this.context.target;
        // The method under test must not be invoked on a mocked instance
        ChainNode step = this.model.getGraphStep(invocation);
        assert step != null : "Expected non-null invocation";
        // If the target's receiver is itself mocked, the target can never run for real, so
        // planning stops with an error.
        if (step.receiver instanceof MethodActions) {
            // mut cannot be covered
            throw new BaseException(new MutMustBeMockedMessage());
        }

        // Create mocks for any type that needs it
        createReturnMocks();

        // Capture original invocations
        List<InvocationRecord> invocations = this.model.getGraphSteps().stream()
                .map(chain -> (InvocationRecord) chain.trace)
                .collect(Collectors.toList());

        // Only the children of graph-step invocations are collected, not the steps themselves.
        Set<InvocationRecord> leaves = collectMocks(invocations);
        int pass3 = leaves.size();

        Collection<InvocationRecord> unrepairable = this.model.getApiActions().stream()
                .map(t -> t.invocation)
                .collect(StreamCollectors.toSet());
        // Matching uses matches(), not equals, and every leaf is compared against every API
        // action.
        leaves.removeIf(p -> unrepairable.stream().anyMatch(x -> p.matches(x)));
        int pass4 = leaves.size();

        // Leaves without a result cannot be tied to any mocked instance, so they are dropped.
        leaves.removeIf(t -> t.result == null);
        int pass5 = leaves.size();

        // Iterate over live instances and plan out the mocks
        Collection<InvocationRecord> first = leaves;

        // first is the same set as leaves, so removals build up across instances and later
        // instances see a smaller pool.
        for (MethodActions instance : this.model.getInstances()) {

            // The collector gets a read-only view of the pool that shrinks as instances are
            // handled.
            InvocationCollector collector = new InvocationCollector(this.context, instance, first);
            List<MethodInvocation> toMock = collector.resolveInvocations();

            // Nested calls made inside resolved mocks are removed as well, so no later instance
            // mocks them again.
            Collection<InvocationRecord> mocks = collectMocks(toMock);
            first.removeAll(mocks);
            first.removeAll(toMock);
        }

        // Filter out undoable actions and mark as Disabled
        Collection<ActionOutcome> lifted = this.model.getApiActions();
        // What removeSupertypes returns stays enabled. Every other API action is disabled below.
        Collection<ActionOutcome> invalid = TypeHierarchyUtil.removeSupertypes(lifted, this.context.trace);
        lifted.removeAll(invalid);

        for (ActionOutcome incoming : lifted) {
            incoming.disable();
        }
        // And then cull disconnected sub-graphs
        this.model.removeUnreachable();

        if (!this.model.getCreations().isEmpty()) {

            System.lineSeparator();
            StepGraph graph = this.model;
        }
    }

    /**
     * Go through all the instances//returns in the steps, and ensure that there is a
     * corresponding @Mock instance
     */
    private void createReturnMocks() {
        // Get creations for all invoked returns in graph steps
        Map<ChainNode, Expr> allTypes;
        // The loop ends only once a pass collects nothing, so each pass must leave fewer steps
        // with a mocked receiver.
        do {

            // A fresh visitor is made for every pass.
            ChainBuilder visitor = this.model.createVisitor();
            // Insertion order is kept so results are registered in graph-step order.
            allTypes = new LinkedHashMap<>();

            for (MethodInvocationExpr chain : this.model.getGraphSteps()) {

                ChainNode step = chain;
                // Only calls made on mocked instances need a mocked return value.
                if (!(step.receiver instanceof MethodActions)) {
                    continue;
                }

                // For example, the descriptor "()Ljava/lang/String;" gives the return type
                // java.lang.String.
                Type returnType =
                        Type.getMethodType(((InvocationRecord) step.trace).method.descriptor).getReturnType();
                // Only object returns are allowed. Primitive or array returns fail when assertions
                // are enabled.
                assert returnType.getSort() == Type.OBJECT : "Return type of '" + step + "' should should be an object type";

                // For advices with a Spring context and a @Mock, create a bean request
                TraceElement returnValue = ((InvocationRecord) step.trace).getResult();
                assert returnValue != null : "Expected non-null return value";

                String bean = null;
                // With Spring mode NONE, the bean name stays null and no bean definition is looked
                // up.
                if (this.fileLoader.springMode != SpringMode.NONE) {

                    Bean reference;
                    reference = this.context.trace.getBeanDefinition(returnValue);
                    // A return value with no bean definition gets no bean name.
                    bean = reference == null ? null : reference.name;
                }

                // Create the mock value
                Expr expr =
                        visitor.createMockValue(returnValue, returnType.getClassName(), bean);
                // Results are only collected during the scan and registered after it, so the scan
                // sees the graph as it was when the pass began.
                allTypes.put(step, expr);
            }

            // Register results
            for (Map.Entry<ChainNode, Expr> result : allTypes.entrySet()) {
                this.model.registerResult(result.getKey(), result.getValue());

                this.model.getLabel(result.getKey());
            }
        } while (!allTypes.isEmpty());
    }

    /** Extract the child invocations of the given invocations */
    private Set<InvocationRecord> collectMocks(List<? extends InvocationRecord> instances) {

        // Include child invocations
        Set<InvocationRecord> mocks = instances.stream()
                .flatMap(invocation -> this.context.trace.getChildren(invocation).stream())
                .filter(t -> t instanceof InvocationRecord)
                .map(t -> (InvocationRecord) t)
                .collect(StreamCollectors.toSet());

        // The set drops duplicate children, and children that are not invocations were already
        // filtered out.
        return mocks;
    }
}
