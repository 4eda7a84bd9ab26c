package com.zalviren.fuzztest.strategies.values;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.index.MethodIndex;
import com.zalviren.analysis.engine.model.search.MethodSearcher;
import com.zalviren.analysis.engine.model.search.Prover;
import com.zalviren.analysis.engine.model.search.filters.PrimaryBodyFilter;
import com.zalviren.analysis.engine.model.search.filters.SecondaryBodyFilter;
import com.zalviren.analysis.engine.model.values.ModelValue;
import com.zalviren.analysis.engine.model.values.OpaqueValue;
import com.zalviren.analysis.engine.model.values.ReferenceValue;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.system.Deadline;
import com.zalviren.cover.commons.system.TimeLimitException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.values.executables.ExecutableLookup;
import com.zalviren.tir.ExpressionTree;
import com.zalviren.tir.TirFactory;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.typing.constraints.refs.UnsupportedTypeException;

import java.lang.reflect.Executable;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/**
 * Creates {@link ObjectProviderResult} objects which set the arguments of a requested method to
 * values translated from the model values found for that method.
 */
public class ArgumentProbeBuilder extends AbstractValueProvider<ProviderContext> {

    private static final Logger LOG = LoggerFactory.getLogger(ArgumentProbeBuilder.class);

    private final int priority;
    private final MethodIndex lookup;
    private final ResultMatcherSettings resolver;
    private final BiFunction<MethodIdentifier, Deadline, Optional<Prover>> finder;
    private final boolean lenient;

    /**
     * A method qualifies as taking a request body when it passes either the primary or the
     * secondary body filter.
     */
    private static final Predicate<MethodIdentifier> ANNOTATION_FILTER = PrimaryBodyFilter.PREDICATE.or(SecondaryBodyFilter.PREDICATE);

    /**
     * Constructs a {@link ArgumentProbeBuilder} object
     * @param factory an access to the working type factories
     * @param resolver a resolver which maps types to other existing types
     * @param priority the priority of this call provider
     * @param lookup a ontology of type information
     */
    public ArgumentProbeBuilder(ClassLoaderTypes factory,
                                ResultMatcherSettings resolver,
                                MethodIndex lookup,
                                int priority) {
        // Resolution reuses InvocationBuilder.createFinder, so both providers map a reference to
        // the same implementing method.
        this(factory, resolver, (t, timer) -> lookup.findProver(t, timer, InvocationBuilder.createFinder(lookup)), lookup, priority, false);
    }

    /**
     * Constructs a {@link ArgumentProbeBuilder} object
     * @param factory an access to the working type factories
     * @param resolver a resolver which maps types to other existing types
     * @param finder looks up the model values for a method reference
     * @param priority the priority of this call provider
     * @param lookup a ontology of type information
     */
    private ArgumentProbeBuilder(ClassLoaderTypes factory,
                                 ResultMatcherSettings resolver,
                                 BiFunction<MethodIdentifier, Deadline, Optional<Prover>> finder,
                                 MethodIndex lookup,
                                 int priority,
                                 boolean lenient) {
        super(factory);
        this.priority = priority;
        this.resolver = resolver;
        this.finder = finder;
        this.lenient = false;
        this.lookup = lookup;
    }

    private List<ObjectProviderResult> buildProbes(
            Term ctx,
            ProviderContext request
    ) {
        // Probes are built from the values of a concrete method, so a request without one yields
        // nothing.
        if (request.getMethodIdentifier() == null) {
            return Collections.emptyList();
        }

        // Probes are built only for a request body, or for an indexed method declared by the
        // request's own owner class. A true lenient flag bypasses both conditions.
        if (!acceptsRequestBody(request) &&
                !(request.getMethodIdentifier() != null && request.getMethodIdentifier().className.equals(request.getOwner()) && this.lookup.isIndexed(request.getMethodIdentifier()))  &&
                !lenient) {
            return Collections.emptyList();
        }
        try {
            // Each request gets a budget of 5 * 60 * 1000 = 300000 ms. On timeout the method
            // returns an empty list, not the probes built so far.
            Deadline timer = new Deadline(5 * 60 * 1000);
            final Optional<Prover> candidateTypes = finder.apply(request.getMethodIdentifier(), timer);
            if (!candidateTypes.isPresent()) {
                return Collections.emptyList();
            }
            // The reflective executable supplies static-ness and parameter classes. If it cannot
            // be loaded, no argument can be typed, so no probes are built.
            Optional<Executable> executable = ExecutableLookup.find(request.getMethodIdentifier(), types.classLoader());
            if (!executable.isPresent()) {
                return Collections.emptyList();
            }
            // At most 10 vectors are read, but each may yield several probes, one per usable
            // argument.
            return (List) candidateTypes
                    .get().enumerate(timer, types.classLoader())
                    .limit(10)
                    .peek(arguments -> {

                    })
                    .flatMap(arguments -> buildArgumentProbes(ctx, executable.get(), arguments, request).stream())
                    .collect(Collectors.toList());
        } catch (TimeLimitException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Turns each usable argument of one vector into a probe for the requested type. Null values,
     * opaque values and references holding null are skipped individually rather than rejecting the
     * vector.
     */
    private List buildArgumentProbes(Term ctx,
                                     Executable executable,
                                     List arguments,
                                     ProviderContext request) {
        // Constructors are not static either, so they also get the leading owner slot, matching
        // the layout used by pairArguments.
        final boolean isStatic = Modifier.isStatic(executable.getModifiers());
        final List<Class<?>> parameterTypes = new ArrayList<>();
        if (!isStatic) {
            // insert the owner as the first parameter type as is convention for
            // the model objects
            parameterTypes.add(executable.getDeclaringClass());
        }
        parameterTypes.addAll(Arrays.asList(executable.getParameterTypes()));
        List<ExpressionTree> argumentProbes = new ArrayList<>();
        Iterator<Class<?>> paramIterator = parameterTypes.iterator();
        int position = 0;
        for (Object os : arguments) {
            // The type iterator advances before any skip, which keeps the types aligned with the
            // values.
            Class<?> argumentType = paramIterator.next();
            // skip the owner type if we are building virtual method invocations
            if (position++ == 0 && !isStatic) {
                continue;
            }
            if (os == null || os instanceof OpaqueValue) {
                continue;
            }
            if (os instanceof ReferenceValue) {
                if (((ReferenceValue) os).getValue() == null) {
                    continue;
                }
            }
            // If the argument type cannot match, do not generate this candidate
            if (!((TypeFactory) ctx).runtimeClass().filter(candidate -> candidate.isAssignableFrom(argumentType)).isPresent()) {
                continue;
            }

            // build a type factory for the argument type
            TypeFactory typeFactory;
            // An unsupported array type skips only this argument.
            if (argumentType.isArray()) {
                try {
                    typeFactory = TypeFactory.fromType((Type) argumentType);
                } catch (UnsupportedTypeException e) {
                    continue;
                }
            } else if (argumentType.isPrimitive()) {
                typeFactory = TypeFactory.fromClass(argumentType);
            } else {
                // Other reference types are resolved against the requested type. A null result
                // skips the argument below.
                typeFactory = ModelAttributeNames.typeFor(argumentType, ctx);
            }

            if (typeFactory != null) {
                // A fresh factory per argument keeps each probe's tree separate.
                TirFactory tirFactory = TirFactory.create(types);
                TirExpression probe = (TirExpression) ((ModelValue) os).accept(
                        new ValueTranslator(tirFactory, resolver, request.getInvocation(), request.getMaxConstructionDepth(), lookup),
                        new ValueTranslator.VisitContext(typeFactory, true));
                if (probe != null) {
                    argumentProbes.add(tirFactory.toTree(probe));
                }
            }
        }
        // Request-body probes rank five above the base priority, so a base of 10 gives 15.
        final int thisPriority = acceptsRequestBody(request) ? this.priority + 5 : this.priority;
        return (List) argumentProbes.stream().map(probe ->
                new ObjectProviderResult(probe, thisPriority, this)).collect(Collectors.toList());
    }

    /**
     * True when the tag equals "RequestBody" or the method passes ANNOTATION_FILTER. A non-string
     * tag falls through to the filter check.
     */
    private boolean acceptsRequestBody(ProviderContext request) {
        Object val;
        if ((val = request.getValue()) != null && val instanceof String && val.equals("RequestBody")) {
            return true;
        }

        if (request.getMethodIdentifier() != null && lookup.matches(request.getMethodIdentifier(), ANNOTATION_FILTER)) {
            return true;
        }
        return false;
    }

    @Override
    protected final List generateValues(Term ctx, ProviderContext request) {
        return buildProbes(ctx, request);
    }

    /**
     * Looks up a matching method for {@code ref}, using the given {@code lookup}.
     * @param searcher a search strategy for looking up methods
     * @param lookup a ontology of type information
     * @param ref the method reference we are attempting to resolve
     * @param timer an existing timer object to maintain time limits
     * @return an optional, where, if present, the result is a matching method for the given
     * method reference
     */
    private static Optional resolveMethod(
            MethodSearcher searcher,
            MethodIndex lookup,
            MethodIdentifier ref,
            Deadline timer) {
        return searcher.findAny(ref, timer, InvocationBuilder.createFinder(lookup), lookup);
    }
}
