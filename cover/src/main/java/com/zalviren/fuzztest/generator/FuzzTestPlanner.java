/*
 * Plans fuzz test scenarios for a list of chosen methods that all come from one class. plan first
 * works out, inside SafeExecutor, the tested class and a test context class for each method. The
 * context is the tested class itself, or, when the type model requires a subtype, an
 * implementation found through SubtypeIndex that does not override the method, or null when no
 * implementation fits. The methods are then grouped by context and the contexts are ordered by
 * compareClasses. Within each context, ScenarioClassifier assigns every method a ScenarioStrategy,
 * and each strategy's makeScenarios turns its group into scenario sources; a group whose creation
 * throws BaseException is kept as a FailingFuzzHandler instead.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.spring.SpringTypeMatcher;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.config.SpringTypeConfiguration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.TypeNames;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.commons.system.Cancellation;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.sandbox.execution.DoesNotCallUserCode;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.cover.sandbox.execution.WrapThrowableInBaseException;
import com.zalviren.fuzztest.candidates.SubtypeIndex;
import com.zalviren.fuzztest.generator.classify.ScenarioClassifier;
import com.zalviren.fuzztest.generator.classify.ScenarioStrategy;
import com.zalviren.fuzztest.selection.MethodSelector;
import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.types.model.core.TypeModel;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Holds one session and a classifier built from it; plan turns each list of selected methods into
 * scenario sources.
 */
@CallsUserCodeUnprotected
public class FuzzTestPlanner {

    /**
     * Session that supplies the user class loader, the configuration and the observer index, and
     * is passed on to each strategy's makeScenarios.
     */
    private final FuzzTestSession request;

    /**
     * Built once in the constructor and reused for every method that plan classifies.
     */
    private final ScenarioClassifier scenarioClassifier;

    /**
     * Spring type matcher built from the same options that the classifier receives.
     */
    private final SpringTypeMatcher springTypes;

    static {
        LoggerFactory.getLogger(FuzzTestPlanner.class);
    }

    @DoesNotCallUserCode
    public FuzzTestPlanner(FuzzTestSession request) {
        // The public constructor uses a fresh DependencyDetectors and the default commons options.
        this(request, new DependencyDetectors(),
                SpringTypeConfiguration.DEFAULT);
    }

    /**
     * Builds the classifier from the session's classpath, user class loader and observer index, so
     * classification sees the classes that plan loads methods with.
     */
    @DoesNotCallUserCode
    private FuzzTestPlanner(
            FuzzTestSession request,
            DependencyDetectors dependencyIndex,
            SpringTypeConfiguration commonsOptions) {
        this.request = request;
        this.springTypes =
                new SpringTypeMatcher(commonsOptions);
        this.scenarioClassifier = new ScenarioClassifier(
                commonsOptions,
                request.getConfiguration().getClasspath(),
                dependencyIndex,
                request.getUserClassLoader(),
                request.getObserverIndex());
    }

    /**
     * Returns scenario sources in a stable order: contexts sorted by compareClasses, then, within
     * a context, strategies in the declaration order of ScenarioStrategy. chosenMethods must be
     * non-empty, since the tested class is read from its first element. Exceptions thrown during
     * classification are not caught here and leave this method; only failures while making
     * scenarios become FailingFuzzHandler entries.
     */
    @CallsUserCodeProtected
    public final List<AbstractScenarioSource> plan(List<MethodIdentifier> chosenMethods) {
        List<AbstractScenarioSource> fuzzTests = new ArrayList<>();

        // Class loading and the subtype lookup run under SafeExecutor, with any throwable wrapped
        // into a BaseException. The result pairs the tested class with the context chosen for each
        // method identifier.
        Pair<Class<?>, Map<MethodIdentifier, Class<?>>> pair =
                SafeExecutor.run(/* the code to run */() -> {
                    Class<?> testedClass = chosenMethods
                            .get(0)
                            .getClass(request.getUserClassLoader());

                    // Maps each loaded Executable back to its identifier, so that set operations
                    // on reflection objects can still recover the identifier for the result map.
                    Map<Executable, MethodIdentifier> identifierByExecutable =
                            chosenMethods
                                    .stream()
                                    .collect(
                                            StreamCollectors.toMap(
                                                    method -> method.toExecutable(
                                                            request.getUserClassLoader()),
                                                    Function.identity()));

                    // The type model decides whether a subtype context has to be searched for at
                    // all.
                    TypeModel typeModel =
                            ModelAttributeNames.forClass(testedClass).getTypeModel();
                    // Only instance methods need a receiver, so only they can take a subtype as
                    // context. Filtering out constructors and keeping Method instances that are
                    // not static leaves exactly those.
                    Set<Method> methodsThatAreNotConstructorsAndNotStatic =
                            identifierByExecutable
                                    .keySet()
                                    .stream()
                                    .filter(
                                            executable -> !(executable instanceof Constructor))
                                    .filter(Method.class::isInstance)
                                    .map(Method.class::cast)
                                    .filter(method -> !ReflectionUtils.isStatic(method))
                                    .collect(
                                            StreamCollectors.toSet());
                    Map<MethodIdentifier, Class<?>> methodToContext;
                    // The subtype search is skipped when no subtype is required or there are no
                    // instance methods. For example, a selection holding only a constructor and a
                    // static factory maps both to the tested class.
                    if (!typeModel.requiresSubtype() || methodsThatAreNotConstructorsAndNotStatic.isEmpty()) {
                        // Every method is tested in the context of the tested class
                        methodToContext
                                = identifierByExecutable
                                .values()
                                .stream()
                                .collect(
                                        Collectors.toMap(
                                                Function.identity(),
                                                method -> testedClass));
                    } else {
                        // Insertion order puts constructors and static methods first, then
                        // instance methods in the iteration order of their set.
                        LinkedHashMap<MethodIdentifier, Class<?>> methodHandleSetLinkedHashMap =
                                new LinkedHashMap<>();
                        // Sets.difference gives an unmodifiable view of the constructors and
                        // static methods. These need no instance, so they keep the tested class as
                        // their context.
                        Set<Executable> methodsNotIncludedForStaticFrom =
                                Sets.difference(
                                        identifierByExecutable.keySet(),
                                        methodsThatAreNotConstructorsAndNotStatic);
                        // Put these methods into the result with their default
                        // context
                        methodsNotIncludedForStaticFrom
                                .forEach(m -> methodHandleSetLinkedHashMap
                                        .put(identifierByExecutable.get(m),
                                                testedClass));
                        // Look for implementations of the tested class that can
                        // serve as the context for its non-static methods.
                        List<String> implementors =
                                new SubtypeIndex(
                                        request.getObserverIndex(),
                                        new MethodSelector(),
                                        TypeNames.packageOf(testedClass))
                                        .implementationsOf(testedClass,
                                                /* max implementations */15);
                        // For each instance method, picks the first listed implementor that loads
                        // and whose recursive lookup by the method's name and parameter types
                        // resolves to the method's own declaring class, that is, a subtype that
                        // inherits the method rather than overriding it. Example: with
                        // implementors [A, B], where A overrides foo and B does not, foo gets
                        // context B.
                        methodsThatAreNotConstructorsAndNotStatic
                                .forEach(
                                        method -> {
                                            // find the first subtype that inherits the method's declaration
                                            Class<?> subType = null;
                                            for (String implName : implementors) {
                                                // A name that cannot be loaded through the tested
                                                // class's loader is skipped, and the search moves on
                                                // to the next implementor.
                                                Class<?> subtypeCandidate =
                                                        ReflectionUtils.tryToLoadClass(
                                                                testedClass.getClassLoader(),
                                                                implName).orElse(null);
                                                if (null != subtypeCandidate && ReflectionUtils
                                                        .getDeclaredMethodRecursive(subtypeCandidate,
                                                                method.getName(),
                                                                method.getParameterTypes())
                                                        .getDeclaringClass()
                                                        .equals(method
                                                                .getDeclaringClass())) {
                                                    subType =
                                                            subtypeCandidate;
                                                    // The loop stops at the first match, so when several
                                                    // implementors qualify, the order returned by
                                                    // SubtypeIndex decides the context.
                                                    break;
                                                }
                                            }
                                            // either we found a usable sub type, or the
                                            // context is null.
                                            methodHandleSetLinkedHashMap
                                                    .put(identifierByExecutable.get(
                                                            method),
                                                            subType);
                                        });
                        methodToContext = methodHandleSetLinkedHashMap;
                    }
                    return Pair.of(testedClass, methodToContext);
                }, WrapThrowableInBaseException::run, null);

        final Class<?> testedClass =
                pair.getFirst();
        Map<MethodIdentifier, Class<?>> methodWithContext =
                pair.getSecond();
        // Group methods by their test context
        Multimap<Class<?>, MethodIdentifier> methodsByContext =
                ArrayListMultimap.create();
        // Grouping follows the order of chosenMethods, so methods keep their input order within
        // each context. Methods with a null context are grouped under a null key, which
        // ArrayListMultimap accepts.
        chosenMethods.forEach(
                method -> methodsByContext.put(
                        methodWithContext.get(method),
                        method));

        List<Class<?>> orderedContexts =
                new ArrayList<>(
                        methodsByContext.keySet());
        // Sorting makes the output independent of the multimap's key order and puts the null
        // context first.
        orderedContexts.sort(
                this::compareClasses);

        for (Class<?> testContext : orderedContexts) {
            // ArrayListMultimap.get returns a List, which is why this cast holds.
            List<MethodIdentifier> contextMethods =
                    (List<MethodIdentifier>) methodsByContext
                            .get(testContext);
            // Classifies every method of this context, checking for cancellation before each one.
            // The configuration's Spring feature flag decides whether Spring strategies may be
            // chosen.
            Map<ScenarioStrategy, List<MethodIdentifier>> scenarios =
                    contextMethods
                            .stream()
                            .collect(
                                    Collectors.groupingBy(
                                            (MethodIdentifier methodHandle) -> {
                                                Cancellation.check();
                                                return scenarioClassifier
                                                        .classify(
                                                                testedClass,
                                                                testContext,
                                                                methodHandle,
                                                                request.getConfiguration()
                                                                        .isEnabled(
                                                                                Feature.SPRING_TESTS_ENABLED));
                                            }));
            // Iterating the enum rather than the map gives a fixed strategy order. A strategy with
            // no methods maps to null and is skipped.
            for (ScenarioStrategy strategy : ScenarioStrategy
                    .values()) {
                List<MethodIdentifier> methods =
                        scenarios.get(strategy);
                if (methods != null) {
                    // Checked again before each strategy's scenario creation, because that step
                    // runs user code.
                    Cancellation.check();
                    try {
                        // Create scenario
                        SafeExecutor.run(/* calls user code */() -> fuzzTests
                                .addAll(
                                        strategy
                                                .makeScenarios(
                                                        testContext,
                                                        methods,
                                                        request)),
                                WrapThrowableInBaseException::run, null);
                    } catch (BaseException ex) {
                        // A failure in one group is recorded as a FailingFuzzHandler carrying the
                        // error's message, so the remaining strategies and contexts are still
                        // processed.
                        fuzzTests.add(
                                new FailingFuzzHandler(
                                        new MethodGroup(
                                                methods),
                                        ex.getBaseMessage()));
                    }
                }
            }
        }

        return fuzzTests;
    }

    /**
     * Orders nullable classes: null comes before any class, two nulls are equal, and otherwise
     * classes are ordered by fully qualified name. For example, (null, Foo) gives -1, and
     * (com.a.B, com.a.C) gives a negative value.
     */
    private int compareClasses(
            @Nullable Class<?> left,
            @Nullable Class<?> right) {
        if (left == null) {
            return (right == null) ? 0 : -1;
        }
        // Nulls sort before non-null classes
        if (right == null) {
            return 1;
        }

        return left.getName().compareTo(right.getName());
    }
}
