/*
 * Builds candidate plans that create a requested type by getting a builder instance, chaining one
 * fluent setter per property on it and then calling a build method whose return type fits the
 * request. generateFor rejects types that the fallback provider supplies, queries that forbid
 * builders and simple or container types, then hands a builder-flagged CandidateQuery to
 * collectCandidates. For each builder method from the finder, collectCandidates solves type
 * constraints to fix the declaring builder type and the method's type arguments, takes the first
 * builder plan from the candidate source, lets appendResolvedSteps add the best-scoring setter for
 * each property, and appends the build call through InvocationPlanner. Each finished plan becomes
 * a Candidate whose depth falls by one per examined method, and per-method GenerationFailures are
 * collected and attached to the result.
 */
package com.zalviren.fuzztest.generation.builder;

import com.zalviren.analysis.ClassHierarchy;
import com.zalviren.cover.candidates.ArgumentResolver;
import com.zalviren.cover.candidates.Candidate;
import com.zalviren.cover.candidates.CandidateGenerator;
import com.zalviren.cover.candidates.CandidateQuery;
import com.zalviren.cover.candidates.CandidateSource;
import com.zalviren.cover.candidates.Candidates;
import com.zalviren.cover.candidates.Failures;
import com.zalviren.cover.candidates.GenerationFailure;
import com.zalviren.cover.candidates.GenerationQuery;
import com.zalviren.cover.candidates.MethodCandidate;
import com.zalviren.cover.candidates.StepCandidate;
import com.zalviren.cover.candidates.invocation.InvocationPlanner;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNameUtils;
import com.zalviren.cover.commons.reflect.MethodRef;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.cover.commons.reflect.TypeUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.objects.DefaultObjectProvider;
import com.zalviren.fuzztest.generation.CandidateMethodFinder;
import com.zalviren.fuzztest.generation.support.TypeFilters;
import com.zalviren.fuzztest.util.ExecutableComparators;
import com.zalviren.tir.StepPlan;
import com.zalviren.tir.objects.ObjectProvider;
import com.zalviren.tir.steps.MethodCallStep;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.types.constraint.EqualityConstraint;
import com.zalviren.tir.types.constraint.FreshTypeVariable;
import com.zalviren.tir.types.constraint.SolverContext;
import com.zalviren.tir.types.constraint.SubtypeConstraint;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.term.executable.ExecutableTerm;
import com.zalviren.tir.types.inference.terms.ReferenceTypeTerm;
import com.zalviren.tir.term.executable.Solution;
import com.zalviren.tir.types.inference.terms.SpecialTypeTerms;
import com.zalviren.tir.types.terms.model.TypeTerm;
import com.zalviren.tir.term.executable.VariableTypeTerm;
import com.zalviren.tir.TypeContext;
import com.zalviren.tir.instantiation.TypeInstantiator;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * Builds objects through builders. A builder method returning the wanted type is found, a builder
 * instance comes from the candidate source, fluent property setters are chained on it, and the
 * build method is called last.
 */
public class BuilderCandidateGenerator extends CandidateGenerator<GenerationQuery> {
    /**
     * Only trace-level messages are logged, for skipped Optional targets and for builder methods
     * whose type constraints have no solution.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(BuilderCandidateGenerator.class);
    /**
     * Exact classes that isNonGeneralInterfaceOrAbstractType rejects outright; membership is
     * tested with contains, so subclasses are not matched.
     */
    private static final List<Class<?>> SIMPLE_TYPES = Arrays.asList(String.class);

    /**
     * Depth given to the first builder method's candidate; each later method gets one less, so
     * with depthLimit 5 and three methods the candidates carry 5, 4 and 3.
     */
    private final int depthLimit;
    private final ArgumentResolver argumentResolver;
    /**
     * Supplies the plan that creates the builder instance and is also passed to InvocationPlanner
     * to supply arguments for the build call.
     */
    private final CandidateSource sourceProvider;
    private final ClassHierarchy classHierarchy;
    private final CandidateMethodFinder candidateFinder;
    private final TypeInstantiator typeSolver;
    /**
     * Types it can provide are never built here; generateFor checks this before anything else.
     */
    private final ObjectProvider fallbackProvider;

    public BuilderCandidateGenerator(int depthLimit, ClassHierarchy classHierarchy,
            TypeContext typeContext, @Nullable ObjectProvider fallbackObjectProvider,
            ArgumentResolver argumentResolver, CandidateSource sourceHandler,
            String testPackage,
            Predicate<MethodSignature> methodFilter) {
        // The base class keeps typeContext, which collectCandidates later reads for the type
        // system and passes to InvocationPlanner.
        super(typeContext);
        this.depthLimit = depthLimit;
        this.classHierarchy = classHierarchy;
        // Falls back to DefaultObjectProvider when none is given.
        this.fallbackProvider = fallbackObjectProvider != null
                ? fallbackObjectProvider : new DefaultObjectProvider();
        this.argumentResolver = argumentResolver;
        this.sourceProvider = sourceHandler;
        // The finder shares this generator's hierarchy and type system, and methodFilter decides
        // which method signatures it may return.
        this.candidateFinder = new CandidateMethodFinder(classHierarchy, typeContext.getTypeSystem(), methodFilter);
        this.typeSolver = new TypeInstantiator(testPackage, typeContext.getTypeSystem(), classHierarchy);
    }

    /**
     * Returns up to three candidates in finder order, each carrying its depth, together with any
     * failures recorded while trying individual builder methods.
     */
    private Candidates<Candidate> collectCandidates(TypeTerm typeTerm, GenerationQuery query,
            CandidateQuery candidateQuery) {
        List<Candidate> candidates = new ArrayList<>();
        // Decremented for every method examined, including skipped ones. Earlier entries in
        // callCandidates therefore carry a higher depth value.
        int currentDepth = this.depthLimit;
        // The query's visited set is passed to the finder unchanged; the finder decides which
        // builder methods are returned and in what order.
        Candidates<MethodCandidate> callCandidates = this.candidateFinder.findBuilderMethods(typeTerm,
                query.getVisited());
        Failures failures = new Failures();
        for (MethodCandidate method : callCandidates) {
            // Turns the method reference into a reflective Executable through the current type
            // system, so its generic return type and type parameters can be read.
            Executable executable = method.reference.toExecutable(typeContext.getTypeSystem());
            Optional<ExecutableTerm> instantiatedExecutable;
            // Only class type terms are instantiated; any other kind of term yields no executable,
            // but the method still uses up one depth step.
            if (typeTerm instanceof ClassTypeTerm) {
                ClassTypeTerm builderType = (ClassTypeTerm) typeTerm;
                // Optional is never built through its generic factories here.
                if (builderType.getClassName().equals(ClassName.of(Optional.class))) {
                    LOGGER.trace("Instantiation of Optional via generic factory is currently not supported");
                    instantiatedExecutable = Optional.empty();
                } else {
                    // Every found candidate is cast to Method; a constructor here would fail with
                    // ClassCastException.
                    ReferenceTypeTerm targetType = TypeTerms.returnTypeFor(((Method) executable).getReturnType(),
                            builderType);
                    if (targetType == null) {
                        instantiatedExecutable = Optional.empty();
                    } else {
                        // solve the declaring type so that the executable returns the target type
                        FreshTypeVariable declaringVariable = new FreshTypeVariable<>();
                        // Two constraints are solved together: the method's generic return type
                        // must be a subtype of the target, and a fresh variable stands for the
                        // generic declaring class, so the solution fixes both the builder type and
                        // the method's type variables. For example, a return type of List<T>
                        // against a target of List<String> lets the solver bind T to String.
                        ConstraintSolver solver = new ConstraintSolver(SolverContext.defaults());
                        solver.add(new SubtypeConstraint(
                                ReferenceTypeTerm.fromType(executable.getAnnotatedReturnType().getType()),
                                targetType));
                        solver.add(new EqualityConstraint(new VariableTypeTerm(declaringVariable),
                                (ReferenceTypeTerm) TypeTerm.fromClass(executable.getDeclaringClass())
                                        .asGeneric(false)));
                        Optional<Solution> solution = solver.solve();
                        if (!solution.isPresent()) {
                            LOGGER.trace("No solution found to make {} return {}", executable, targetType);
                            instantiatedExecutable = Optional.empty();
                        } else {
                            // Assignments are keyed by type variables, both the fresh declaring
                            // variable and the executable's own type parameters.
                            Map assignments = solution.get().getAssignments();
                            ClassTypeTerm declaringType = (ClassTypeTerm) assignments.get(declaringVariable);
                            // Type arguments are built in the executable's declared type-parameter
                            // order, which withTypeArguments takes positionally.
                            List typeArguments = Stream.of(executable.getTypeParameters())
                                    .map(assignments::get)
                                    .map(argument -> {
                                        // Type parameters the solver left unassigned or unresolved
                                        // fall back to the default type argument.
                                        if (argument != null && !argument.equals(SpecialTypeTerms.UNRESOLVED)) {
                                            return argument;
                                        }
                                        return TypeTerms.DEFAULT_TYPE_ARGUMENT;
                                    })
                                    .collect(Collectors.toList());
                            // memberFor views the executable as a member of the solved declaring
                            // type before the method's own type arguments are applied.
                            instantiatedExecutable = Optional.of(
                                    declaringType.memberFor(executable).withTypeArguments(typeArguments));
                        }
                    }
                }
            } else {
                instantiatedExecutable = Optional.empty();
            }

            if (instantiatedExecutable.isPresent()) {
                try {
                    ExecutableTerm instantiated = instantiatedExecutable.get();
                    // The solved declaring type is the builder type; its instance must come from
                    // the candidate source.
                    ClassTypeTerm builder = instantiated.getDeclaringType();

                    List<Step> stepSolutions;
                    // Only the first candidate from the source is used, even if others exist.
                    Optional<Candidate> builderSteps = this.sourceProvider
                            .candidatesFor(builder, query).findFirst();
                    // A builder plan with no steps is treated as no builder at all.
                    if (builderSteps.isPresent()
                            && !builderSteps.get().getPlan().getSteps().isEmpty()) {
                        // builderPath starts with the builder creation steps; appendResolvedSteps
                        // then grows it in place, so its last element is always the current
                        // builder value.
                        List<Step> builderPath = new ArrayList<>();

                        builderPath.addAll(builderSteps.get().getPlan().getSteps());

                        // Setters are grouped by property name and only those returning the
                        // builder type are kept, in stable order. TreeMap orders properties by
                        // name. Keys are already unique after groupingBy, so the merge function
                        // never combines lists.
                        Map<MethodRef, String> propertyMethods = this.classHierarchy
                                .getPropertyMethods(TypeTerms.toClassName(builder));
                        // The map passed in is keyed by property name and holds, per property, the
                        // setters returning the builder type; a property whose setters all return
                        // another type keeps an empty list and adds no step.
                        this.appendResolvedSteps(
                                propertyMethods.entrySet().stream()
                                        .collect(Collectors.groupingBy(Map.Entry::getValue,
                                                Collectors.mapping(Map.Entry::getKey, Collectors.toList())))
                                        .entrySet().stream()
                                        .collect(Collectors.toMap(Map.Entry::getKey,
                                                entry -> entry.getValue().stream()
                                                        .map(methodRef -> InvocationStep.executableFor(builder,
                                                                methodRef))
                                                        .filter(exec -> exec.getReturnType().equals(builder))
                                                        .sorted(ExecutableComparators.STABLE_ORDER)
                                                        .collect(Collectors.toList()),
                                                (first, second) -> Stream
                                                        .concat(first.stream(), second.stream())
                                                        .collect(Collectors.toList()),
                                                TreeMap::new)),
                                candidateQuery, builderPath);

                        // The build method is invoked on the last step of builderPath, which is
                        // the result after all appended setters.
                        Optional<StepPlan> builderInstantiation = InvocationPlanner
                                .appendInvocationTo(() -> Optional.of(
                                                new StepPlan(
                                                        builderPath,
                                                        builderPath.get(builderPath.size() - 1))),
                                        this.sourceProvider,
                                        this.typeContext, instantiated, candidateQuery,
                                        this.classHierarchy);
                        if (!builderInstantiation.isPresent()) {
                            stepSolutions = Collections.emptyList();
                        } else {
                            // The steps are copied into a new list so the last element can be
                            // replaced without changing the returned plan.
                            List<Step> instantiationSteps = new ArrayList<>(
                                    builderInstantiation.get().getSteps());
                            Step lastStep = instantiationSteps.get(instantiationSteps.size() - 1);
                            // The assert is checked only when assertions are enabled; otherwise a
                            // different last step fails at the cast below.
                            assert lastStep instanceof MethodCallStep :
                                    "Unexpected step type for builder method invoke: "
                                    + lastStep.getClass().getName();
                            MethodCallStep methodCall = (MethodCallStep) lastStep;
                            // The final call is rebuilt with the same executable, receiver and
                            // arguments, and with the last flag set to true.
                            instantiationSteps
                                    .set(instantiationSteps.size() - 1,
                                            new MethodCallStep(
                                                    methodCall.getExecutable(),
                                                    methodCall.getReceiver(),
                                                    methodCall.getArguments(),
                                                    true));

                            stepSolutions = instantiationSteps;
                        }
                    } else {
                        stepSolutions = Collections.emptyList();
                    }
                    // An empty step list yields no candidate for this method.
                    if (!stepSolutions.isEmpty()) {
                        // The plan's result is the rebuilt final call, so the candidate's value is
                        // the built object; its depth reflects this method's place in the finder
                        // order.
                        candidates.add(new Candidate(
                                new StepPlan(stepSolutions, stepSolutions
                                        .get(stepSolutions.size() - 1)),
                                currentDepth, this));
                    }
                } catch (GenerationFailure failure) {
                    // A failure for one builder method is recorded and the remaining methods are
                    // still tried.
                    failures.record(failure);
                }
            }
            // Reached for every method, including those skipped, those without a plan and those
            // whose failure was caught, so depth tracks position and not the number of successes.
            currentDepth--;
        }
        // At most 3 candidates are kept, together with the recorded failures.
        return failures.applyTo(
                Candidates.of(
                        candidates.stream(),
                        candidateStream -> candidateStream.limit(3L)));
    }

    /**
     * Appends to steps in place and needs a non-empty list, because the first driver is its last
     * element. Properties are visited in the map's key order, and each adds at most one setter
     * call. For example, if property "name" has setters scoring 2 and 5, the one scoring 5 is
     * applied to the current driver and its result becomes the driver for the next property.
     */
    private void appendResolvedSteps(
            TreeMap<String, List<ExecutableTerm>> constructorsByStep,
            CandidateQuery candidateQuery,
            List<Step> steps) {
        // Each chosen setter is appended to the current driver and its result becomes the next
        // driver, so the calls chain on one builder value.
        Step driver = steps.get(steps.size() - 1);
        for (List<ExecutableTerm> stepInstantiations : constructorsByStep.values()) {
            // Collects every setter of this property whose arguments could be resolved, so they
            // can be ranked by score.
            List<StepCandidate> stepSolutions = new LinkedList<>();
            for (ExecutableTerm executable : stepInstantiations) {
                Optional<StepCandidate> solution;
                try {
                    // Each setter gets a fresh query that carries over only the context, options,
                    // budget and the setter's own signature, and only the resolver's first
                    // solution is kept.
                    solution = this.argumentResolver.resolve(executable,
                                    (CandidateQuery) CandidateQuery
                                            .builder(
                                                    candidateQuery.getContext(),
                                                    candidateQuery.getOptions(),
                                                    candidateQuery.getBudget())
                                            .signature(executable.getSignature())
                                            .build())
                            .findFirst();
                } catch (GenerationFailure failure) {
                    // A property whose setter cannot be resolved is skipped rather than failing
                    // the whole builder.
                    solution = Optional.empty();
                }
                solution.ifPresent(stepSolutions::add);
            }
            // A property with no resolvable setter adds no steps and leaves the driver unchanged.
            if (!stepSolutions.isEmpty()) {
                // The highest score wins. The sort is stable, so ties keep the earlier setter in
                // STABLE_ORDER.
                stepSolutions.sort(Comparator
                        .comparingInt(StepCandidate::getScore)
                        .reversed());
                StepCandidate selected = stepSolutions.get(0);
                // The selected candidate's appender turns the current driver into a plan for the
                // setter call; all of its steps are kept and its result becomes the new driver.
                StepPlan instantiated = selected.appender.apply(driver);
                steps.addAll(instantiated.getSteps());
                driver = instantiated.getResult();
            }
        }
    }

    /**
     * Checks run in a fixed order: fallback-provided types, then the builder permission, then the
     * type-kind filter, and only then is the builder search done.
     */
    @Override
    protected final Candidates<Candidate> generateFor(TypeTerm typeTerm, GenerationQuery query) {
        // Types the fallback provider can supply are never built through builders.
        if (this.fallbackProvider.canProvide(typeTerm.getRawClass())) {
            return Candidates.none();
        }
        if (!query.allowsBuilders()) {
            return Candidates.none();
        }

        // A missing raw class gives null, which the check below rejects.
        Class<?> type = (Class<?>) typeTerm.findRawClass()
                .orElse(null);

        if (isNonGeneralInterfaceOrAbstractType(type)) {
            return Candidates.none();
        }
        // The query for the builder search keeps the caller's context, options, budget, signature
        // and limit, and is marked as coming from a builder.
        return this.collectCandidates(typeTerm, query, (CandidateQuery) CandidateQuery
                .builder(query.getContext(),
                        query.getOptions(),
                        query.getBudget())
                .signature(query.getSignature())
                .fromBuilder(true).allowBuilders(query.allowsBuilders())
                .limit(query.getLimit()).build());
    }

    /**
     * Returns true for types that are not built through builders: null, primitives, wrappers,
     * String, enums, arrays, collections, maps, java.util.function types and excluded concrete
     * types.
     */
    private static boolean isNonGeneralInterfaceOrAbstractType(Class<?> type) {
        // A term without a raw class arrives here as null and is rejected first, before any call
        // on type.
        if (type == null) {
            return true;
        }

        if (type.isPrimitive()) {
            return true;
        }

        // Catches wrapper classes such as Integer, whose unboxed form is primitive; primitives
        // themselves were already rejected above.
        if (TypeUtils.unboxed(type).isPrimitive()) {
            return true;
        }

        if (SIMPLE_TYPES.contains(type)) {
            return true;
        }

        if (type.isEnum()) {
            return true;
        }

        if (type.isArray()) {
            return true;
        }

        // isAssignableFrom also rejects every implementation, so for example ArrayList and HashMap
        // are not built through builders.
        if (Collection.class.isAssignableFrom(type)
                || Map.class.isAssignableFrom(type)) {
            return true;
        }

        // The package name must equal java.util.function exactly; a class in a subpackage would
        // not match.
        if (ClassNameUtils.packageOf(type.getName()).equals("java.util.function")) {
            return true;
        }

        // The TypeFilters exclusion applies only to concrete types; abstract classes and
        // interfaces pass.
        if (!TypeUtils.isAbstractOrInterface(type)
                && TypeFilters.isExcluded(type)) {
            return true;
        }

        // Every other type, including interfaces and abstract classes that reach this point, may
        // be built through a builder.
        return false;
    }
}
