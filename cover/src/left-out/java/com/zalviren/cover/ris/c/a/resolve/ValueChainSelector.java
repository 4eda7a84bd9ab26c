package com.zalviren.cover.ris.c.a.resolve;

import com.zalviren.access.AccessChecker;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.NameUtils;
import com.zalviren.cover.commons.reflect.ReflectionException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.c.a.graph.StepGraph;
import com.zalviren.cover.ris.c.a.graph.ChainBuilder;
import com.zalviren.cover.ris.expression.ChainNode;
import com.zalviren.cover.ris.expression.Expr;
import com.zalviren.cover.ris.expression.MethodInvocationExpr;
import com.zalviren.cover.ris.extraction.TestDocument;
import com.zalviren.cover.ris.mock.UseSite;
import com.zalviren.cover.ris.lookup.ExecutableLookup;
import com.zalviren.cover.ris.trace.ArrayValue;
import com.zalviren.cover.ris.trace.ConstructorInvocation;
import com.zalviren.cover.ris.trace.Event;
import com.zalviren.cover.ris.trace.InvocationRecord;
import com.zalviren.cover.ris.trace.MethodInvocation;
import com.zalviren.cover.ris.trace.UnknownObjectValue;
import com.zalviren.cover.ris.trace.SpringModel;
import com.zalviren.cover.ris.trace.TraceElement;
import com.zalviren.tir.filter.TypeFilter;
import com.zalviren.shaded.org.objectweb.asm.commons.Method;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class ValueChainSelector implements ChainSelector {

    private static final Logger logger = LoggerFactory.getLogger(ValueChainSelector.class);

    private final AccessChecker context;
    private final SpringModel valueResolver;
    private final TypeFilter filter;
    private final ClassLoader classLoader;
    private final String rootClassName;
    /**
     * This flag is used to control the filtering used by
     * {@link #select(TraceElement, UseSite, StepGraph)}.
     *
     * <p> When set, all candidate invocations are considered; otherwise invocations that are ancestors
     * of the graph's steps are excluded.
     */
    private final boolean includeAll;

    /**
     * Collection getter methods. Invocations of these are removed from the candidates unless every
     * candidate is one of them.
     */
    private static final Set<MethodSignature> collectionGetters;

    static {
        // ASM resolves the unqualified Object to java.lang.Object, giving the descriptors
        // (Ljava/lang/Object;)Ljava/lang/Object; and (I)Ljava/lang/Object;. Only these four exact
        // declaring classes match; a get declared on any other class is not treated as a getter.
        Set<MethodSignature> getters = new LinkedHashSet<>();
        Method m = Method.getMethod("Object get(Object)");
        getters.add(MethodSignature.of(HashMap.class.getName(), m.getName(), m.getDescriptor()));
        getters.add(MethodSignature.of(TreeMap.class.getName(), m.getName(), m.getDescriptor()));
        Method m2 = Method.getMethod("Object get(int)");
        getters.add(MethodSignature.of(ArrayList.class.getName(), m2.getName(), m2.getDescriptor()));
        getters.add(MethodSignature.of(LinkedList.class.getName(), m2.getName(), m2.getDescriptor()));
        collectionGetters = getters;
    }

    public ValueChainSelector(final TestDocument document, final TypeFilter filter, final ClassLoader classLoader,
            final boolean includeAll) {
        this.context = document.context;
        this.valueResolver = document.trace;
        this.filter = filter;
        this.classLoader = classLoader;
        this.rootClassName = NameUtils.rootClassName(document.target.method.className);
        this.includeAll = includeAll;
    }

    /**
     * Select expressions that return a value that can be used for mocking a value at a given use site.
     *
     * @param value Value to mock.
     * @param use use site which might contain the value.
     * @param graph Step graph that should contain use site.
     * @return Available expression or null.
     */
    @Override
    public final Expr select(final TraceElement value, final UseSite use, final StepGraph graph) {
        // Values that are themselves invocations are not handled here, and the caller gets null.
        if (value.isInvocation()) {
            return null;
        }
        // Any element that is not an invocation is expected to be one of these two kinds.
        assert value instanceof ConstructorInvocation || value instanceof UnknownObjectValue :
                String.format("Expected value instanceof ConstructorInvocation or "
                                + "UnknownObjectValue but got %s", value.getClass().getName());

        // Collect the records that are ancestors of the graph's steps.
        final Set<InvocationRecord> stepRecords = new LinkedHashSet<>();
        for (final ChainNode chainNode : graph.getGraphSteps()) {
            final MethodInvocationExpr node = (MethodInvocationExpr) chainNode;
            Collections.addAll(stepRecords, this.valueResolver.getAncestors(node.event));
        }

        final int deadline = ChainSelector.deadlineIndex(use);
        List<InvocationRecord> all = this.valueResolver.getCalls(value, true);
        // The value itself must not be passed as an argument, which is checked by identity. The
        // sort puts candidates in reverse natural order, so get(0) on the lists below takes the
        // greatest one.
        @SuppressWarnings({"squid:S2159", "squid:S1067"})
        final List<InvocationRecord> candidates = all.stream()
                .filter(i -> i.index() < deadline) // only invocations before the use site deadline
                .filter(i -> isTrustedMethod(i.method))
                .filter(i -> isLoadableClass(i))
                .filter(i -> {for (TraceElement argument : i.arguments) {if (value == argument) {return false;}} return true;})
                .filter(i -> {
                    final String c = i.method.className;
                    final String m = i.method.methodName;
                    // Skip reflective Constructor.newInstance invocations.
                    return !(c.equals("java.lang.reflect.Constructor") && m.equals("newInstance"));
                })
                .filter(this::targetMethodExists)
                .filter(i -> {
                    String c = i.method.className;
                    // Skip void methods of jdk.*, sun.* and com.sun.* classes.
                    return !(i.isVoid() && (c.startsWith("jdk.") || c.startsWith("sun.") || c.startsWith("com.sun.")));
                })
                // reverse natural order
                .sorted(Collections.reverseOrder())
                .collect(Collectors.toList());

        // Remove collection getters unless every candidate is one.
        // Perform two passes to avoid mutation as we iterate.
        final List<Integer> idxToRemove = new ArrayList<>();
        // The indices are collected from the end backwards, so removing them in this order never
        // shifts an index that is still to be removed. For example, candidates [g, x, g] give
        // idxToRemove [2, 0].
        for (int i = candidates.size() - 1; i >= 0; i--) {
            InvocationRecord invocationRecord = candidates.get(i);
            if (collectionGetters.contains(invocationRecord.method)) {
                idxToRemove.add(i);
            }
        }

        // When every candidate is a collection getter, nothing is removed. This also covers an
        // empty list, where both sizes are 0.
        if (idxToRemove.size() != candidates.size()) {
            for (Integer idx : idxToRemove) {
                // The cast selects List.remove(int), which removes by position. Passing the
                // Integer would call remove(Object) and look for an equal element instead.
                candidates.remove((int) idx);
            }
        }

        // Exclude invocations that are ancestors of the graph's steps.
        final List<InvocationRecord> newHotness = candidates.stream()
                .filter(i -> !stepRecords.contains(i))
                .collect(Collectors.toList());
        logger.debug("Searching for methods that may return {} used: {} provides: {} after: {}", all.size(),
                value.getDescription(), candidates.size(), newHotness.size());

        // With includeAll set, ancestors of the graph's steps stay eligible.
        final List<InvocationRecord> option1 = includeAll ? candidates : newHotness;
        final Event useSiteEvent = use.step().event;

        // Look for the static initializer of the value's class among the use site's ancestors.
        if (!(value instanceof UnknownObjectValue)) {
            final String name = this.valueResolver.getClassName(value);
            MethodInvocation clinit = null;
            for (final InvocationRecord record : this.valueResolver.getAncestors(useSiteEvent)) {
                if (record.method.className.equals(name) && record.method.methodName.equals("<clinit>")) {
                    clinit = (MethodInvocation) record;
                    break;
                }
            }

            final MethodInvocation clinit1 = clinit;
            if (clinit != null) {
                final List<InvocationRecord> after = this.valueResolver.getCalls(value, true).stream()
                        .filter(i -> i.index() > clinit1.exitIndex()).filter(i -> isTrustedMethod(i.method)).sorted()
                        .collect(Collectors.toList());
                logger.debug("Calls on {} after static initialization: {}", value.getDescription(), after.size());
            }
        }

        // Prefer void invocations, those on the value's own class first; otherwise take the first non-void one.
        final List<MethodInvocation> voidCalls = option1.stream().filter(MethodInvocation.class::isInstance)
                .map(MethodInvocation.class::cast)
                .filter(MethodInvocation::isVoid)
                .collect(Collectors.toList());
        MethodInvocation firstVoidElseState = null;
        if (!voidCalls.isEmpty()) {
            firstVoidElseState = voidCalls.get(0);
            // Among the void calls, one declared on the value's constructor class wins; otherwise
            // the first void call in candidate order is used.
            if (value instanceof ConstructorInvocation) {
                final String cn = ((ConstructorInvocation) value).method.className;
                firstVoidElseState = voidCalls.stream().filter(c -> c.method.className.equals(cn)).findFirst()
                        .orElse(firstVoidElseState);
            }
            logger.debug("void candidates: {}", voidCalls.size());
        } else {
            // Non-void calls are used only when there are no void calls at all.
            final List<MethodInvocation> otherCalls = option1.stream().filter(MethodInvocation.class::isInstance)
                    .map(MethodInvocation.class::cast)
                    .filter(mi -> !mi.isVoid())
                    .collect(Collectors.toList());
            if (!otherCalls.isEmpty()) {
                logger.debug("non-void candidates: {}", otherCalls.size());
                firstVoidElseState = otherCalls.get(0);
            }
        }

        final MethodInvocation invocation = firstVoidElseState;
        // This happens when option1 has no MethodInvocation, for example when it is empty or holds
        // only constructor invocations.
        if (invocation == null) {
            return null;
        }
        // This holds because every candidate was filtered to an index below the deadline.
        assert invocation.index() < ChainSelector.deadlineIndex(use) : String
                .format("Expected invocation.index() < ChainSelector.deadlineIndex(use) " +
                                "but invocation.index() = %d and ChainSelector.deadlineIndex(use) = %d",
                        invocation.index(), ChainSelector.deadlineIndex(use));

        final ChainBuilder visitor = graph.createVisitor();
        final Expr expr = visitor.invoke(invocation);

        // The invocation returns the value itself.
        if (invocation.returnValue == value) {
            return expr;
        }
        // Otherwise the value is nested in the returned array.
        assert invocation.returnValue instanceof ArrayValue :
                String.format("Expected invocation.returnValue instanceof ArrayValue but got %s",
                        invocation.returnValue.getClass().getName());
        Expr current = expr;
        final Stack<Integer> index = new Stack<>();
        findArrayIndexPath(index, (ArrayValue) invocation.returnValue, value);
        // If the value is not found and assertions are off, the loop adds nothing and the bare
        // invocation expression is returned.
        assert !index.isEmpty() : "Array '" + invocation.returnValue + "' should contain value '" + value + "'";
        // Stack iterates from bottom to top, so the outermost array index comes first. For a value
        // at returned[2][0], the stack holds [2, 0], and the result is element 0 of element 2 of
        // the call.
        for (final Integer elementIndex : index) {
            current = visitor.arrayElement(value, current, visitor.constant(elementIndex));
        }

        return current;
    }

    /**
     * Finds the index path to specified value.
     *
     * @param index Index to populate.
     * @param value Array value.
     * @param target Target to find.
     * @return flag indicating an index was found.
     */
    private boolean findArrayIndexPath(final Stack<Integer> index, final ArrayValue value, TraceElement target) {
        // search for the target in the current array.
        for (int i = 0; i < value.arguments.length; i++) {
            final TraceElement entry = value.arguments[i];
            if (entry == target) {
                // The path is built depth-first. An index is pushed before descending and popped
                // when the nested array does not hold the target.
                index.push(i);
                return true;
            }
            if (entry instanceof ArrayValue) {
                index.push(i);
                if (findArrayIndexPath(index, (ArrayValue) entry, target)) {
                    return true;
                }
                index.pop();
            }
        }

        // Not found in this array.
        return false;
    }

    /**
     * Checks whether the method's class has proxy interfaces or the method can be resolved as an executable.
     *
     * @param signature Signature of method.
     * @return Flag indicating the method is trusted
     */
    private boolean isTrustedMethod(final MethodSignature signature) {
        // Classes that have proxy interfaces are accepted without an executable lookup.
        if (this.valueResolver.hasProxyInterfaces(signature.className)) {
            return true;
        }

        try {
            return ExecutableLookup.hasExecutable(this.context, this.classLoader, signature, rootClassName);
        } catch (final ReflectionException e) {
            logger.debug(e.getMessage());
            return false;
        }
    }


    /**
     * Checks whether the declaring class of the recorded method can be loaded and is matched by the type filter.
     *
     * @param record Invocation record.
     * @return Flag indicating the class is loaded and matched by the filter.
     */
    private boolean isLoadableClass(final InvocationRecord record) {
        final String className = record.method.className;
        final Class<?> clazz;
        try {
            clazz = this.valueResolver.loadClass(className);
        } catch (final Exception exception) {
            return false;
        }
        return filter.matches(clazz, false);
    }

    /**
     * Checks if a method pointer that is created using reflection actually exists.
     *
     * <p> Declaring class, method name and parameter types are the first three arguments of the recorded
     * Method constructor.
     *
     * @param record Method invocation record
     * @return flag indicating the record is kept.
     */
    private boolean targetMethodExists(InvocationRecord record) {
        // Records that are not Method.invoke on a recorded Method constructor are always kept.
        if (!record.method.className.equals("java.lang.reflect.Method")) {
            return true;
        }

        if (!record.method.methodName.equals("invoke")) {
            return true;
        }

        if (!(record.instance instanceof ConstructorInvocation)) {
            return true;
        }

        ConstructorInvocation instance = (ConstructorInvocation) record.instance;
        assert instance.method.className.equals("java.lang.reflect.Method") : String
                .format("Expected Method but got %s", instance.method.className);
        // The recorded Method constructor is expected to have 11 arguments. Only the first three
        // are read below.
        assert instance.arguments.length == 11 : String
                .format("Expected 11 method arguments but got %d", instance.arguments.length);
        Class<?> declaringClass = (Class<?>) valueResolver.resolveValue(instance.arguments[0]);
        String methodName = (String) valueResolver.resolveValue(instance.arguments[1]);
        Object[] parameterTypes = (Object[]) valueResolver.resolveValue(instance.arguments[2]);
        // The resolved array is typed Object[], so it is copied into a Class[] for
        // getDeclaredMethod. arraycopy throws ArrayStoreException if an element is not a Class.
        Class<?>[] types = new Class[parameterTypes.length];
        System.arraycopy(parameterTypes, 0, types, 0, parameterTypes.length);
        try {
            // getDeclaredMethod finds only methods declared on that exact class, not inherited
            // ones.
            declaringClass.getDeclaredMethod(methodName, types);
            return true;
        } catch (final NoSuchMethodException e) {
            return false;
        }
    }
}
