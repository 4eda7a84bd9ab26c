/*
 * Builds the list of next search actions for one term of a test case, or nothing once the test
 * reaches the statement limit. For the term it gathers filtered replacements, then method-call,
 * mock and field-set actions for matcher terms, then cover-step actions when the context marks the
 * term as required, and last any actions from plug-in generators. Candidates come from the
 * execution context's providers through collectCandidates, which folds type-hint ranks into input
 * ranks before each builder adds this action's rank. Every action built here is one generation
 * deeper and shares this action's test case, parent id, root, cost, weight and budgets map.
 */
package com.zalviren.fuzztest.action;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassUtils;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.Modifiers;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.GeneratedInput;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.TypeHint;
import com.zalviren.fuzztest.engine.Action;
import com.zalviren.fuzztest.engine.ActionSet;
import com.zalviren.fuzztest.engine.ExecutionContext;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.engine.TestResult;
import com.zalviren.fuzztest.engine.PhaseTimer.TimerScope;
import com.zalviren.fuzztest.generation.FieldAwareLookup;
import com.zalviren.fuzztest.generation.RankedMethod;
import com.zalviren.fuzztest.generation.ReflectionCaseProvider;
import com.zalviren.fuzztest.mocking.TypeChecks;
import com.zalviren.fuzztest.mocking.UnstubbedInvocations;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.expr.CookieHandle;
import com.zalviren.tir.expr.type.ValueType;
import com.zalviren.tir.expr.value.ValueExpression;
import com.zalviren.tir.expr.access.FieldAccess;
import com.zalviren.tir.steps.Literal;
import com.zalviren.tir.term.Parameter;
import com.zalviren.tir.expression.MethodCall;
import com.zalviren.tir.steps.ConstructorCall;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.types.TypeTerms;
import com.zalviren.tir.term.executable.ClassTypeTerm;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.types.terms.model.TypeTerm;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.slf4j.Logger;

/** Create actions for term candidates. */
public class CandidateExpander extends StepAction {

    private static final Logger log = LoggerFactory.getLogger(CandidateExpander.class);
    /** Term to expand. */
    private Term term;
    /** Result information for the test. */
    private final TestResult config;
    /** Provider for search state. */
    private final ExecutionContext fuzzContext;
    /** Additional action generators to invoke. */
    private final ActionGenerator[] generators;

    /**
     * Takes the root and the budgets map from config.method and the step from the term's
     * reference, and passes config.index twice into the base constructor. The engine argument is
     * stored only as an ExecutionContext, which is all the expansion code reads from it.
     */
    public CandidateExpander(
            final TestCase testCase,
            final int parentId,
            final int generation,
            final Term term,
            final int cost,
            final int rank,
            final TestResult config,
            final FuzzTestEngine fuzzContext,
            final ActionGenerator... generators) {
        super(
                testCase,
                config.index,
                parentId,
                config.index,
                config.method.getRoot(),
                generation,
                cost,
                rank,
                config.method.getBudgets(),
                term.getReference());
        this.term = term;
        this.config = config;
        this.fuzzContext = fuzzContext;
        // The array is stored as passed, not copied; with no generators given, expand simply adds
        // no plug-in actions.
        this.generators = generators;
    }

    /** Expands the candidates into a set. */
    @Override
    public final ActionSet expand(final int platformId) {
        // The id given here becomes the id each built action receives, and the term expanded is
        // always the one captured at construction.
        return new ActionSet(expand(term, platformId));
    }

    /** Return the list of all possible actions at this state. */
    @SuppressWarnings("unchecked")
    private List<Action> expand(final Term term, final int id) {
        // Actions accumulate in a fixed order: replacements, matcher expansions, cover steps or
        // constructor replacements, then plug-in actions. The returned set keeps that order.
        final List<Action> actions = new ArrayList<Action>();
        // Stop once the test has too many statements.
        if (testCase.getBlock().size() - testCase.getMatchers().size()
                >= fuzzContext.getMaxRepeats()) {
            // Matcher statements do not count toward the limit: with 12 block statements, 3
            // matchers and a limit of 9, 12 - 3 = 9 reaches it. No actions are returned, not even
            // plug-in ones, because the generators run later.
            return actions;
        }
        // Replacement work for cookie handles and method calls is timed under ReplaceStep. The two
        // type checks run separately, so a term matching both gets both candidate lists, the
        // unfiltered one first.
        try (final TimerScope replaceTimer =
                fuzzContext.getPhaseTimer().timeByClass(ReplaceStep.class)) {
            // Add the replacements.
            if (term instanceof CookieHandle) {
                actions.addAll(expandAll(term, id));
            }
            if (term instanceof MethodCall) {
                final MethodCall call = (MethodCall) term;
                // The predicate keeps a candidate unless it is a method call with the same
                // argument count as this call. For a two-argument call, a two-argument candidate
                // call is dropped, while a three-argument call or any non-call value is kept.
                actions.addAll(
                        expandFiltered(
                                call,
                                item -> {
                                    Object value = item.term();
                                    if (!(value instanceof MethodCall)) {
                                        return true;
                                    }
                                    return call.getArguments().size()
                                                    == ((MethodCall) value)
                                                            .getArguments()
                                                            .size()
                                            ? false
                                            : true;
                                },
                                id));
            }
        }
        // A term that is both a MatcherExpression and a MethodCall gets only the filtered
        // replacements above, never field, method or mock expansion.
        if (term instanceof MatcherExpression && !(term instanceof MethodCall)) {
            // A call that makes an object (a constructor call) is expanded by its fields and
            // methods; values and method calls only get the replacements above.
            final MatcherExpression matcher = (MatcherExpression) term;
            // Expand by fields and or methods
            actions.addAll(expandFieldsAndMethods(matcher, id));
        }

        // Should we add a cover expander for this term?
        if (fuzzContext.isRequired(term, config)) {
            // This branch runs when the context marks the term required for this result. Otherwise
            // a ConstructorCall term falls to the else branch and gets every replacement candidate
            // without filtering, on top of anything it got above.
            try (final TimerScope coverTimer =
                    fuzzContext.getPhaseTimer().timeByClass(AppendCoverStepsStep.class)) {
                // Holds one list of generated inputs per matching unstubbed invocation, in the
                // order the invocations are collected.
                final List<List<GeneratedInput>> cases = new ArrayList<>();
                boolean missingInputs = false;
                // Unstubbed invocations are gathered from this expander's own term, together with
                // the result's target, variable values, mock invocations and the context's type
                // instantiator.
                for (final ExecutableInvocation inv :
                        UnstubbedInvocations.collectUnstubbedTerms(
                                this.term,
                                config.target,
                                config.valuesByVariable,
                                config.mockInvocations,
                                fuzzContext.getTypeInstantiator())) {
                    // Unstubbed invocations, match on method name.
                    if (!Objects.equals(
                            inv.getMethodName(),
                            getTestCase().getInvocation().getDeclaration().getName())) {
                        // Only invocations with the same method name as the test invocation's
                        // declaration are kept. Because only names are compared, overloads that
                        // share that name all pass this check.
                        continue;
                    }
                    // make sure no stubbing terms for it are already present.
                    assert !UnstubbedInvocations.hasStubbing(config.target, term, inv)
                            : "Unstubbed method should not have a mock in the tir yet";
                    // Inputs for the invocation's callee come from the case generator. The term is
                    // read as a ValueExpression, and the context is built from the current depth
                    // and the test's invocation.
                    final List<GeneratedInput> inputs =
                            fuzzContext
                                    .getCaseGenerator()
                                    .generateInputs(
                                            (ValueExpression) term,
                                            inv.getCallee(),
                                            ProviderContext.<ProviderContext>builder(
                                                                    fuzzContext.getDepth(),
                                                                    testCase.getInvocation())
                                                            .build());
                    // Give up when an invocation has no inputs.
                    if (inputs.isEmpty()) {
                        // One invocation without inputs cancels the whole cover step. The flag
                        // makes the cover list below empty even if earlier invocations already had
                        // inputs.
                        missingInputs = true;
                        break;
                    }
                    // Lists are added only for invocations reached before any empty one, so every
                    // stored list is non-empty.
                    cases.add(inputs);
                }

                final List<Action> cover;
                // No inputs gives no cover actions. With exactly one invocation, each input
                // becomes its own cover step: three inputs give three AppendCoverStepsStep actions
                // holding one input each.
                if (missingInputs || cases.size() == 0) {
                    cover = Collections.emptyList();
                } else if (cases.size() == 1) {
                    // We have exactly one unstubbed method, add a spy/mock for each type of input.
                    cover =
                            cases.get(0).stream()
                                    .map(
                                            input ->
                                                    (Action)
                                                            new AppendCoverStepsStep(
                                                                    testCase,
                                                                    parentId,
                                                                    generation + 1,
                                                                    id,
                                                                    root,
                                                                    cost,
                                                                    term.getReference(),
                                                                    Collections.singletonList(input),
                                                                    rank,
                                                                    weight,
                                                                    budgets))
                                    .collect(Collectors.toList());
                } else {
                    assert !cases.isEmpty() : "Expected non-empty list of lists of inputs";
                    // More than one unstubbed method, try the first and the last inputs of each.
                    final List<GeneratedInput> minInputs = new ArrayList<>();
                    final List<GeneratedInput> maxInputs = new ArrayList<>();
                    boolean multipleInputs = false;
                    for (List<GeneratedInput> inputs : cases) {
                        // This cannot fail here, since an empty list sets missingInputs and ends
                        // collection before it is added.
                        assert !inputs.isEmpty() : "Expected non-empty list of inputs";
                        multipleInputs = multipleInputs || inputs.size() > 1;
                        minInputs.add(inputs.get(0));
                        maxInputs.add(inputs.get(inputs.size() - 1));
                    }
                    final List<List<GeneratedInput>> minMaxInputs = new ArrayList<>();
                    minMaxInputs.add(minInputs);
                    // The last-input list is used only when some invocation offered more than one
                    // input. For [[a], [b1, b2, b3]] the steps use [a, b1] and [a, b3], while
                    // [[a], [b]] yields only [a, b].
                    if (multipleInputs) {
                        minMaxInputs.add(maxInputs);
                    }
                    // The first cover step always combines the first input of every invocation.
                    cover = new ArrayList<>();
                    cover.add(
                            new AppendCoverStepsStep(
                                    testCase,
                                    parentId,
                                    generation + 1,
                                    id,
                                    root,
                                    cost,
                                    term.getReference(),
                                    minMaxInputs.get(0),
                                    rank,
                                    weight,
                                    budgets));
                    // A second cover step exists only when the last-input list was added, so this
                    // branch builds at most two actions.
                    if (minMaxInputs.size() > 1) {
                        cover.add(
                                new AppendCoverStepsStep(
                                        testCase,
                                        parentId,
                                        generation + 1,
                                        id,
                                        root,
                                        cost,
                                        term.getReference(),
                                        minMaxInputs.get(minMaxInputs.size() - 1),
                                        rank,
                                        weight,
                                        budgets));
                    }
                }
                // Cover actions keep this action's rank unchanged, unlike replacements, whose rank
                // adds the input's rank.
                actions.addAll(cover);
            }

        } else if (term instanceof ConstructorCall) {
            // For all constructor calls, add all replacement candidates.
            actions.addAll(expandAll(term, id));
        }

        // Plug-in generators run after all built-in expansions, each with the next generation
        // number and a callback that appends straight into the same list. Their actions therefore
        // come last.
        try (final TimerScope genTimer =
                fuzzContext.getPhaseTimer().timeByClass(ActionGenerator.class)) {
            // Delegate to plugins for additional actions.
            for (final ActionGenerator generator : generators) {
                generator.generate(
                        testCase,
                        term,
                        parentId,
                        generation + 1,
                        id,
                        root,
                        cost,
                        rank,
                        weight,
                        budgets,
                        actions::add);
            }
        }
        // The list is never null; it is empty when the statement limit is hit or every source
        // yields nothing.
        return actions;
    }

    /** Return replacement candidates matching matcher. */
    @SuppressWarnings("unchecked")
    private List<Action> expandFiltered(
            final Term term,
            final Predicate<? super ObjectProviderResult> predicate,
            final int checksum) {
        final ExecutionContext fuzzContext = this.fuzzContext;
        // When the context does not allow selecting this term for the result, no candidates are
        // collected and no replacement is built, whatever the predicate.
        if (!fuzzContext.isSelectable(term, config)) {
            return Collections.emptyList();
        }

        // The criteria carry the current depth and the test invocation. collectCandidates uses
        // them when turning each type hint into concrete inputs.
        final ProviderContext criteria =
                ProviderContext.<ProviderContext>builder(fuzzContext.getDepth(), testCase.getInvocation()).build();
        // For the return-type of terminal requests, collect candidates.
        final TypeTerm typeTerm = term.getType();
        // Replacement rank is rank + input rank + 1, so index 4 and input rank 2 give 7. The
        // predicate runs before any ReplaceStep is built.
        final List<ObjectProviderResult> candidates = collectCandidates(typeTerm, criteria);
        // Filter the result inside this expander.
        final List<Action> actions =
                candidates
                        .stream()
                        .filter(predicate)
                        .map(
                                (final ObjectProviderResult input) ->
                                        // Create a new action to apply this new input.
                                        (Action)
                                                new ReplaceStep(
                                                        testCase,
                                                        parentId,
                                                        generation + 1,
                                                        checksum,
                                                        root,
                                                        cost,
                                                        term.getReference(),
                                                        input,
                                                        rank + input.rank() + 1,
                                                        weight,
                                                        budgets))
                        .collect(Collectors.toList());
        // The checksum argument goes to each ReplaceStep in the same position where the other
        // builders pass the id.
        return actions;
    }

    /** Return a list of inputs matching type with a specific strategy and given method call. */
    private List<ObjectProviderResult> collectCandidates(final TypeTerm type, final ProviderContext criteria) {
        // Type hints are looked up with a depth-0 context, while the caller's criteria, with the
        // real depth, are used only when converting each hint into inputs.
        final List<TypeHint> typeCandidates;
        try (final TimerScope memoryTimer =
                fuzzContext.getPhaseTimer().timeInputTypeProcessing()) {
            // Obtain the type candidates to use for this run.
            final ProviderContext create =
                    ProviderContext.<ProviderContext>builder(0, testCase.getInvocation())
                                    .build();
            // The type provider supplies ranked hints for the requested type, and their order sets
            // the order of the candidates below.
            typeCandidates = fuzzContext.getTypeProvider().provide(type, create);
        }
        final List<ObjectProviderResult> candidates = new ArrayList<>();
        // Convert the types in the context of current strategy and invocation.
        try (final TimerScope pathTimer =
                fuzzContext.getPhaseTimer().timeOutputProcessing()) {
            // Results keep hint order and, within one hint, the order the matcher settings return.
            for (final TypeHint candidate : typeCandidates) {
                final List<ObjectProviderResult> outputs =
                        fuzzContext.getResultMatcherSettings().provide(candidate.type, criteria);
                // Add the type's rank to each input's rank.
                for (final ObjectProviderResult output : outputs) {
                    // A new result is built because the rank combines both levels. A hint of rank
                    // 2 with an output of rank 3 yields rank 5, and the output's term and provider
                    // are kept.
                    candidates.add(
                            new ObjectProviderResult(output.term(), output.rank() + candidate.rank, output.provider()));
                }
            }
        }
        return candidates;
    }

    /** Return replacements for all step candidates. */
    private List<Action> expandAll(final Term term, final int id) {
        // A predicate that accepts every candidate, so all inputs for the term's type become
        // ReplaceStep actions, still subject to the selectability check in expandFiltered.
        return expandFiltered(term, new Predicate<ObjectProviderResult>() {
            @Override
            public boolean test(final ObjectProviderResult input) {
                return true;
            }
        }, id);
    }

    /** Return candidate fuzzes for a variable. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List<Action> expandFieldsAndMethods(final MatcherExpression matcher, final int id) {
        // Builds actions in this order: method calls, mocks, field sets, then replacements
        // filtered by method name. Method-call work is timed under ApplyFunctionStep, the type it
        // builds.
        final List<Action> actions = new ArrayList<>();
        try (final TimerScope methodTimer =
                fuzzContext.getPhaseTimer().timeByClass(ApplyFunctionStep.class)) {
            actions.addAll(expandMethodCalls(matcher, id));
        }
        // Mock expansion is timed under AppendAction, the type it builds. Field-set expansion
        // below has no scope of its own, though collectCandidates still times its lookups.
        try (final TimerScope mockTimer =
                fuzzContext.getPhaseTimer().timeByClass(AppendAction.class)) {
            actions.addAll(expandMocks(matcher, id));
        }
        // Expand by field sets.
        final List<FieldSetStep> fieldSets =
                (TypeTerms.isWrapperType(matcher.getType())
                                || matcher.getType().isPrimitive()
                                || matcher.getType().matches(TypeChecks::hasOnlyDefaultConstructor)
                                || !(matcher.getType() instanceof ClassTypeTerm)
                        ? Collections.<FieldSetStep>emptyList()
                        : ClassUtils.allFields(((ClassTypeTerm) matcher.getType()).getJavaClass())
                                .stream()
                                .filter(
                                        field ->
                                                !field.isSynthetic()
                                                        && !Modifier.isTransient(field.getModifiers())
                                                        && !Modifier.isFinal(field.getModifiers()))
                                .flatMap(
                                        field -> {
                                            // Each field gets its own criteria carrying the field
                                            // name, so that name reaches the providers that
                                            // produce inputs for it.
                                            final ProviderContext criteria =
                                                    ProviderContext.<ProviderContext>builder(
                                                                            fuzzContext.getDepth(),
                                                                            testCase.getInvocation())
                                                                    .setFieldName(field.getName())
                                                                    .build();
                                            // The ternary reaches this stream only for
                                            // ClassTypeTerm types, so the assert always holds.
                                            // Field-set steps target this action's own step, while
                                            // method and mock actions target the matcher's
                                            // reference.
                                            assert matcher.getType() instanceof ClassTypeTerm
                                                    : "expected ClassTypeTerm, but got "
                                                            + matcher.getType();
                                            // Field-set rank is rank + input rank - 50, which is
                                            // 51 below a replacement for the same input. Index 10
                                            // and rank 5 give -35.
                                            return collectCandidates(
                                                            TypeTerms.fieldOf(
                                                                    (ClassTypeTerm)
                                                                            matcher.getType(),
                                                                    field),
                                                            criteria)
                                                    .stream()
                                                    .map(in -> Pair.of(field, in))
                                                    .collect(Collectors.toList())
                                                    .stream()
                                                    .map(
                                                            pair ->
                                                                    new FieldSetStep(
                                                                            testCase,
                                                                            parentId,
                                                                            generation + 1,
                                                                            id,
                                                                            root,
                                                                            cost,
                                                                            step,
                                                                            pair.second,
                                                                            pair.first,
                                                                            rank
                                                                                    + pair.second
                                                                                            .rank()
                                                                                    - 50,
                                                                            weight,
                                                                            budgets));
                                        })
                                .collect(Collectors.toList()));
        // fieldSets is empty for wrapper, primitive or non-class types and for types matching
        // hasOnlyDefaultConstructor. Synthetic, transient and final fields never get a set.
        actions.addAll(fieldSets);

        // For all variables, add all replacement candidates.
        try (final TimerScope replaceTimer =
                fuzzContext.getPhaseTimer().timeByClass(ReplaceStep.class)) {
            // Replacement candidates that are matchers built from a method of the same name are
            // dropped, and any other candidate is kept. For a matcher from getName, a candidate
            // matcher from getName is skipped and one from getId stays.
            actions.addAll(
                    expandFiltered(
                            (Term) matcher,
                            input -> {
                                // Exclude replacements by matchers of the same method.
                                final Term term = input.term();
                                if (!(term instanceof MatcherExpression)) {
                                    return true;
                                }
                                final MatcherExpression replacementCandidate =
                                        (MatcherExpression) term;
                                // Only method names are compared, so overloads with different
                                // parameters but the same name are excluded as well.
                                return !replacementCandidate
                                        .getMethod()
                                        .getMethodName()
                                        .equals(matcher.getMethod().getMethodName());
                            },
                            id));
        }
        return actions;
    }

    /**
     * Offers methods of the matcher's type as ApplyFunctionStep actions. It skips methods whose
     * signatures the test's matchers already use, and methods already called through a field
     * access on this step.
     */
    private List<Action> expandMethodCalls(final MatcherExpression matcher, final int id) {
        // Signatures of the methods already used by matchers.
        final Set<?> signatures =
                testCase.getMatchers()
                        .stream()
                        .map(MatcherExpression::getMethod)
                        .map(ExecutableInvocation::getSignature)
                        .collect(Collectors.toSet());

        // A fresh lookup is built on each call from the context's method index and phase timer.
        final FieldAwareLookup fieldLookup =
                new FieldAwareLookup(fuzzContext.getMethodIndex(), fuzzContext.getPhaseTimer());

        // The lookup is scoped by the declaring type name of the test's invocation. A method is
        // skipped when its identifier is among the matcher signatures, or when some block variable
        // already calls it on this step, as isCallOn decides. Each kept method must carry a field
        // name, since fieldName.get() is read for every one.
        final List<RankedMethod> methods =
                fieldLookup.lookup(
                                matcher.getType(),
                                testCase.getInvocation().getDeclaringType().getName())
                        .stream()
                        .filter(field -> !signatures.contains(field.method))
                        .filter(
                                field ->
                                        !testCase
                                                .getBlock()
                                                .getVariables()
                                                .stream()
                                                .anyMatch(v -> isCallOn(field, v)))
                        .collect(Collectors.toList());

        // Rank is rank + method rank + candidate rank, so 3 + 2 + 1 gives 6. These candidates are
        // built with mock off and zero repeats.
        try (final TimerScope paramTimer =
                fuzzContext.getPhaseTimer().timeArgumentCallProcessing()) {
            // Create candidates for each method.
            return methods.stream()
                    .flatMap(
                            m ->
                                    expandCandidates(matcher, m.method, m.fieldName.get(), false, 0)
                                            .stream()
                                            .map(
                                                    in ->
                                                            (Action)
                                                                    new ApplyFunctionStep(
                                                                            testCase,
                                                                            parentId,
                                                                            generation + 1,
                                                                            id,
                                                                            root,
                                                                            cost,
                                                                            matcher.getReference(),
                                                                            in,
                                                                            m.fieldName.get(),
                                                                            rank
                                                                                    + m.rank
                                                                                    + in.rank,
                                                                            weight,
                                                                            budgets,
                                                                            in.setToNull)))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Offers mock candidates for the matcher's type as AppendAction steps. It leaves out methods
     * of any class whose methods the test's matchers already use.
     */
    private List<Action> expandMocks(final MatcherExpression matcher, final int id) {
        // Classes already used by matchers.
        final Set<?> classNames =
                testCase.getMatchers()
                        .stream()
                        .map(MatcherExpression::getMethod)
                        .map(ExecutableInvocation::getClassName)
                        .collect(Collectors.toSet());

        // Mock methods come from a ReflectionCaseProvider over the same method index, scoped by
        // the invocation's declaring type name like the method-call lookup.
        final ReflectionCaseProvider mockLookup =
                new ReflectionCaseProvider(fuzzContext.getMethodIndex(), fuzzContext.getPhaseTimer());

        final List<RankedMethod> methods =
                mockLookup.lookup(
                                matcher.getType(),
                                testCase.getInvocation().getDeclaringType().getName())
                        .stream()
                        .filter(m -> !classNames.contains(m.method.className))
                        .collect(Collectors.toList());

        try (final TimerScope paramTimer =
                fuzzContext.getPhaseTimer().timeArgumentInspection()) {
            // The rank counter is asked once per expansion, so every mock candidate built here
            // shares the same distinct-object index for the matcher's type. Each rank adds this
            // action's rank, the method's rank and the input's rank: 3 + 2 + 1 gives 6.
            final int repeats = fuzzContext.getRankCounter().nextRank(matcher.getType());

            // Create candidates for each method.
            return methods.stream()
                    .flatMap(
                            m ->
                                    expandCandidates(matcher, m.method, m.fieldName.get(), true, repeats)
                                            .stream()
                                            .map(
                                                    in ->
                                                            new AppendAction(
                                                                    testCase,
                                                                    parentId,
                                                                    generation + 1,
                                                                    id,
                                                                    root,
                                                                    cost,
                                                                    matcher.getReference(),
                                                                    in,
                                                                    m.fieldName.get(),
                                                                    rank
                                                                            + m.rank
                                                                            + in.rank,
                                                                    weight,
                                                                    budgets)))
                    .collect(Collectors.toList());
        }
    }

    /**
     * Resolves the method by name on the matcher's type with an empty argument type array. It then
     * asks the call provider for results, using the current depth, the field name and the given
     * distinct-object index.
     */
    private List<DirectCallResult> expandCandidates(
            final MatcherExpression thisCase,
            final MethodIdentifier method,
            final String fieldName,
            final boolean isMock,
            final int repeats) {
        try {

            // Only the first three provided results are kept, so a provider offering five calls
            // contributes three actions for that method.
            return fuzzContext
                    .getCallProvider()
                    .provideFirst(
                            fuzzContext
                                    .getTypeInstantiator()
                                    .resolve(thisCase.getType(), method.getMethodName(), new TypeTerm[0]),
                            ProviderContext.<ProviderContext>builder(
                                                    fuzzContext.getDepth(),
                                                    testCase.getInvocation())
                                            .setFieldName(fieldName)
                                            .setDistinctObjectIndex(repeats)
                                            .build())
                    .stream()
                    .limit(3)
                    .collect(Collectors.toList());
        } catch (BaseException x) {
            // A resolution or provider failure drops only this method's candidates; the
            // surrounding stream continues with the next method.
            return Collections.emptyList();
        }
    }

    /**
     * True only when the variable is a field access on this action's step and the access's method
     * owner equals the ranked method's class name. expandMethodCalls then leaves that method out.
     */
    private boolean isCallOn(final RankedMethod field, final Term v) {
        if (v instanceof FieldAccess) {
            final FieldAccess fieldAccess = (FieldAccess) v;
            return fieldAccess.getTarget().getReference().equals(step)
                    && fieldAccess.getMethod().getOwner().equals(field.method.className);
        }
        // Any other kind of variable never blocks a method.
        return false;
    }
}
