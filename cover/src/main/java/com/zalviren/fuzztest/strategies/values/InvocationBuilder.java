package com.zalviren.fuzztest.strategies.values;

import com.zalviren.index.MethodIndex;
import com.zalviren.analysis.engine.model.search.MethodSearcher;
import com.zalviren.analysis.engine.model.search.Prover;
import com.zalviren.analysis.engine.model.values.ModelValue;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ResolvedMethod;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.cover.commons.system.Deadline;
import com.zalviren.cover.commons.system.TimeLimitException;
import com.zalviren.cover.logging.DebugLoggingFlags;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.tir.ExpressionTree;
import com.zalviren.tir.ProofFactory;
import com.zalviren.tir.ProofSet;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TirFactory;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.nodes.handles.VariableHandle;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Creates call candidates which invoke a given target method, with the receiver and the
 * arguments translated from the model values found for that method.
 */
public class InvocationBuilder implements CallProvider {

    private static final Logger LOG = LoggerFactory.getLogger(InvocationBuilder.class);

    private final int priority;
    private final ClassLoaderTypes factory;
    private final MethodIndex lookup;
    private final ResultMatcherSettings resolver;
    private final BiFunction<MethodIdentifier, Deadline, Optional<Prover>> finder;

    /**
     * Constructs a {@link InvocationBuilder} object
     * @param factory an access to the working type factories
     * @param resolver a resolver which maps types to other existing types
     * @param priority the priority of this call provider
     * @param lookup a ontology of type information
     */
    public InvocationBuilder(ClassLoaderTypes factory,
                             ResultMatcherSettings resolver,
                             MethodIndex lookup,
                             int priority) {
        // The finder asks the index for a prover and resolves each method reference through
        // createFinder, so the same resolution rule as ArgumentProbeBuilder applies.
        this(factory, resolver, (ref, timer) -> lookup.findProver(ref, timer, createFinder(lookup)), lookup, priority);
    }

    /**
     * Searches the concrete subtypes of the reference's class that code in its package can use.
     * It keeps only classes whose method-name table has an entry for the reference's
     * signature and returns the first as a ResolvedMethod. The result is empty when no class has
     * the signature. The method name is taken from that class's table, not from the reference.
     */
    static Function<MethodIdentifier, Optional<ResolvedMethod>> createFinder(MethodIndex lookup) {
        return ref -> {
            String signature = ref.getSignature();
            return lookup.subtypesOf(ref.className, TypeNames.packageNameOf(ref.className)).stream()
                    .map(candidate -> {
                        String name;
                        // A class without an entry for the signature maps to null, and the filter
                        // below drops it, so findFirst only ever sees real matches.
                        if (null == (name = lookup.methodNamesOf(candidate.methodId.className).get(signature))) {
                            return null;
                        }
                        return new ResolvedMethod(candidate.methodId.className, name);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList())
                    .stream().findFirst();
        };
    }

    /**
     * Constructs a {@link InvocationBuilder} object
     * @param factory an access to the working type factories
     * @param resolver a resolver which maps types to other existing types
     * @param finder looks up the model values for a method reference
     * @param priority the priority of this call provider
     * @param lookup a ontology of type information
     */
    private InvocationBuilder(ClassLoaderTypes factory,
                              ResultMatcherSettings resolver,
                              BiFunction<MethodIdentifier, Deadline, Optional<Prover>> finder,
                              MethodIndex lookup,
                              int priority) {
        this.factory = factory;
        this.resolver = resolver;
        this.finder = finder;
        this.priority = priority;
        this.lookup = lookup;
    }

    @Override
    public List<CallResult> provide(ExecutableInvocation invocation, ProviderContext ctx) {
        try {
            // Each call gets a fresh budget of 5 * 60 * 1000 = 300000 ms, shared by the prover
            // lookup and the enumeration. If the budget runs out, the TimeLimitException path
            // returns an empty list and drops any candidates already built.
            Deadline timer = new Deadline(5 * 60 * 1000);
            final Optional<Prover> candidateTypes = finder.apply(invocation.getMethodId(), timer);
            // Without a prover there are no model values to translate, so there are no candidates.
            if (!candidateTypes.isPresent()) {
                return Collections.emptyList();
            }
            // Each enumerated element is one argument vector. For any non-static method it starts
            // with the receiver slot, as pairArguments expects.
            final List<CallResult> results = candidateTypes.get().enumerate(timer, factory.classLoader())
                    // limit the invocations we build to 50
                    .limit(50)
                    .map(args -> {
                        // Each argument vector gets its own factory, so every candidate's tree is
                        // built apart from the others.
                        TirFactory tirFactory = TirFactory.create(factory);
                        TirExpression invocationSource = null;
                        List<TirExpression> resultArgs;
                        // Constructors take this branch too; their leading slot is skipped by
                        // pairArguments and never translated as a receiver.
                        if (isInstanceMethod(invocation)) {
                            assert isInstanceMethod(invocation) : "trying to build 'this' object for non-instance method " + invocation;
                            ValueTranslator objectProofs = new ValueTranslator(tirFactory, resolver, ctx.getInvocation(), ctx.getMaxConstructionDepth(), lookup);
                            TirExpression invocationSourceProof;
                            // The receiver is translated against the owner type, before any
                            // argument, in the same factory as the arguments.
                            invocationSourceProof = (TirExpression) args.get(0).accept(objectProofs, new ValueTranslator.VisitContext(invocation.getOwnerType(), false));
                            // An untranslatable receiver drops only this vector; the null is
                            // removed by the filter below.
                            if (invocationSourceProof == null) {
                                return null;
                            }
                            final List<TirExpression> buildArguments = buildArguments(invocation, args, ctx, tirFactory);
                            if (buildArguments == null) {
                                return null;
                            }
                            resultArgs = buildArguments;
                            invocationSource = invocationSourceProof;

                        } else {
                            final List<TirExpression> buildArguments = buildArguments(invocation, args, ctx, tirFactory);
                            if (buildArguments == null) {
                                return null;
                            }
                            resultArgs = buildArguments;
                        }
                        ExpressionTree tree = tirFactory.toTree(
                                buildInvocation(invocationSource, invocation, resultArgs, tirFactory));
                        // Every candidate carries this provider's fixed priority.
                        return new CallResult(tree, priority, this);
                    })
                    .filter(Objects::nonNull).collect(Collectors.toList());
            if (DebugLoggingFlags.logProviderSummary) {
                Object[] logArgs = {invocation, ctx, results};
            }
            return results;
        } catch (TimeLimitException e) {
            boolean debug = DebugLoggingFlags.logProviderSummary;
            return Collections.emptyList();
        }
    }

    /**
     * Creates a list of {@link DirectCallResult} objects which invoke the given instance
     * method on a receiver object supplied later.
     *
     * @param invocation the instance method to invoke
     * @param ctx the context in which the call is built
     * @return a list of instance call candidates
     */
    @Override
    public final List<DirectCallResult> provideFirst(ExecutableInvocation invocation, ProviderContext ctx) {
        try {
            // This budget is separate from the one in buildCalls, again 300000 ms. On timeout the
            // method returns an empty list rather than partial results.
            Deadline timer = new Deadline(5 * 60 * 1000);
            final Optional<Prover> candidateTypes = finder.apply(invocation.getMethodId(), timer);
            final List<DirectCallResult> results;
            // An absent prover yields an empty list through orElse.
            results = candidateTypes
                    .map(prover -> prover.enumerate(timer, factory.classLoader())
                            .limit(50)
                            .map(values -> {
                                // Callers must pass a non-static method. A constructor is accepted
                                // only when its owner type is not abstract.
                                assert !invocation.isStatic() : "buildInstanceCall cannot be called on a static method: " + invocation;
                                assert !invocation.isConstructor() || !ModelAttributeNames.isAbstract(invocation.getOwnerType()) : "buildInstanceCall cannot be called on " +
                                        "an abstract constructor: " + invocation;
                                // A ProofFactory is used so that the proofs recorded while
                                // translating the arguments can be handed to the factory that
                                // later builds the call.
                                ProofFactory tirFactory = ProofFactory.create(factory);
                                // build the arguments in a separate factory and keep its proofs
                                final List<TirExpression> buildArguments = buildArguments(invocation, values, ctx, tirFactory);
                                if (buildArguments == null) {
                                    return null;
                                }
                                ProofSet proofs = tirFactory.getProofs();

                                // The lambda runs once per receiver supplied later. Each run seeds
                                // a fresh TirFactory with the saved proofs and reuses the same
                                // argument expressions, which are not rebuilt per receiver.
                                return new DirectCallResult(receiverObject -> {
                                    // build the invocation in a fresh factory which gets the proofs
                                    // recorded while building the arguments above
                                    TirFactory tir = TirFactory.create(factory);
                                    tir.addProofs(proofs);
                                    final List<TirExpression> updatedArguments = buildArguments;
                                    return tir.toTree(buildInvocation((TirExpression) receiverObject, invocation, updatedArguments, tir));
                                }, priority, this, false);
                            }).filter(Objects::nonNull).collect(Collectors.toList()))
                    .orElse(Collections.emptyList());

            if (DebugLoggingFlags.logProviderSummary) {
                Object[] logArgs = {invocation, ctx, results};
            }
            return results;
        } catch (TimeLimitException e) {
            boolean debug = DebugLoggingFlags.logProviderSummary;
            return Collections.emptyList();
        }
    }

    /**
     * This method depends on the arguments being sorted by the order in which their parameters
     * appear in the parameter list.  In the case of instance methods, the arguments also start
     * with the 'this' object.
     *
     * @param argumentVector the list of arguments we need to pair up
     * @param invocation the method whose parameter types are paired with the arguments
     * @return a list of pairs of each individual parameter type and its associated argument
     */
    private static List<Pair<TypeFactory, ModelValue>> pairArguments(List<ModelValue> argumentVector, ExecutableInvocation invocation) {
        // Pairs each parameter type with its value, skipping the receiver slot of non-static
        // methods, constructors included. For example, parameters (int, String) with the vector
        // [this, 3, "a"] give (int, 3) and (String, "a"). A static method's vector [3, "a"] gives
        // the same pairs.
        final List<Pair<TypeFactory, ModelValue>> pairs;
        pairs = new ArrayList<>();
        final TypeFactory[] parameterTypes = invocation.getParameterTypes();
        final int offset;
        if (invocation.isStatic()) {
            assert argumentVector.size() == parameterTypes.length :
                    "argumentVector should have matched the parameterTypes";
            offset = 0;
        } else {
            assert argumentVector.size() == parameterTypes.length + 1 :
                    "argumentVector should have had one extra element for 'this' object";
            offset = 1;
        }
        // The loop runs over the parameter types. When assertions are off, extra trailing values
        // are ignored and a short vector throws IndexOutOfBoundsException.
        for (int i = 0; i < parameterTypes.length; i++) {
            pairs.add(Pair.of(parameterTypes[i], argumentVector.get(i + offset)));
        }
        return pairs;
    }

    /**
     * Translates every argument against its parameter type. The result is all or nothing: one
     * untranslatable argument makes the whole list null, and callers then drop the vector.
     */
    private List<TirExpression> buildArguments(
            ExecutableInvocation invocation, List<ModelValue> args, ProviderContext ctx,
            TestWriter tirFactory
    ) {
        final ValueTranslator translator =
                new ValueTranslator(tirFactory, resolver, ctx.getInvocation(), ctx.getMaxConstructionDepth(), lookup);
        final List<TirExpression> resultArgs = new ArrayList<>();
        for (Pair<TypeFactory, ModelValue> pair : pairArguments(args, invocation)) {
            TirExpression argument = (TirExpression) pair.getSecond().accept(
                    translator, new ValueTranslator.VisitContext(pair.getFirst(), true));
            // if the argument cannot be resolved, we cannot form the expressions
            if (argument == null) {
                return null;
            }
            resultArgs.add(argument);

            if (!(argument instanceof CookieHandle) &&
                    !(argument instanceof VariableHandle)) {
                // If the argument is a cookie or variable handle then it is either a substitution or
                // a repeated variable, and hence has no constructor associated with it.
                argument.markUsed();
            }
        }
        return resultArgs;
    }

    private static boolean isInstanceMethod(ExecutableInvocation invocation) {
        return !invocation.isStatic() && !invocation.isConstructor();
    }

    /**
     * The receiver must be null for static methods and constructors and non-null for instance
     * methods. The kind of call emitted follows the invocation, not the receiver.
     */
    private static TirExpression buildInvocation(@Nullable TirExpression invocationSource,
                                                 ExecutableInvocation invocation,
                                                 List arguments,
                                                 TirFactory tirFactory) {
        if (invocation.isStatic()) {
            assert invocationSource == null : "static method doesn't need a this object";
            return tirFactory.staticCall(invocation, arguments);
        } else if (invocation.isConstructor()) {
            assert invocationSource == null : "constructor doesn't need a this object";
            return tirFactory.constructorCall(invocation, arguments);
        } else {
            assert invocationSource != null : "instance method needs a this object";
            return tirFactory.instanceCall(invocation, invocationSource, arguments);
        }
    }

    /**
     * Looks up the first matching method for {@code ref}, using the given {@code lookup}.
     * @param searcher a search strategy for looking up methods
     * @param lookup a ontology of type information
     * @param ref the method reference we are attempting to resolve
     * @param timer an existing timer object to maintain time limits
     * @return an optional, where, if present, the result is the first matching method for the given
     * method reference
     */
    private static Optional resolveMethod(
            MethodSearcher searcher,
            MethodIndex lookup,
            MethodIdentifier ref,
            Deadline timer) {
        return searcher.find(ref, timer, t -> {
            String signature = t.getSignature();
            return lookup.subtypesOf(t.className, TypeNames.packageNameOf(t.className)).stream()
                    .map(candidate -> {
                        String name;
                        if (null == (name = lookup.methodNamesOf(candidate.methodId.className).get(signature))) {
                            return null;
                        }
                        return new ResolvedMethod(candidate.methodId.className, name);
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList())
                    .stream().findFirst();
        }, lookup);
    }
}
