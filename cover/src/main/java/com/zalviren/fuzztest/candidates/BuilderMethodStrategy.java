/*
 * Offers values for a requested type by calling builder methods, which are methods found by the
 * ranked lookup whose return type fits the request. generateValues first screens out types that
 * are mocked, primitive or unboxable to a primitive, String, enums, arrays, collections, maps,
 * java.util.function types or unsupported abstract types. For each found method it then solves the
 * declaring builder type and its type arguments and hands the resulting invocation to
 * invokeMethod. invokeMethod gets a builder instance from sourceFinder, threads it through every
 * chainable method the resolver can supply arguments for, and ends with the builder method call.
 * At most maxResults chains come back, each as a TirValue whose last step is the built value, with
 * priorities counting down from depth.
 */
package com.zalviren.fuzztest.candidates;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.cover.commons.adt.Optionals;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.ris.config.mocking.policy.defaults.DefaultMockingDecider;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.values.executables.ExecutableLookup;
import com.zalviren.fuzztest.generation.RankedMethod;
import com.zalviren.fuzztest.generation.ReflectiveMethodLookup;
import com.zalviren.fuzztest.mocking.TypeChecks;
import com.zalviren.fuzztest.generator.TestGenerator;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.TirValue;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.steps.InvocationStep;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.types.TypeDeclaration;
import com.zalviren.tir.types.constraint.ConstraintSolver;
import com.zalviren.tir.types.constraint.EqualityConstraint;
import com.zalviren.tir.types.inference.InferenceContext;
import com.zalviren.tir.types.inference.InferenceVariable;
import com.zalviren.tir.types.constraint.SubtypeConstraint;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.term.executable.Solution;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.types.inference.model.UnboundType;
import com.zalviren.tir.types.inference.model.VariableType;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.lookup.InvocationFactory;

import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/** Builds steps invoking builder methods, that can be used by FuzzTest. */
public class BuilderMethodStrategy extends AbstractValueProvider<ProviderContext> {
  private static final Logger log = LoggerFactory.getLogger(BuilderMethodStrategy.class);
  /**
   * Types never built through a builder even when a found method returns them; String is the only
   * entry.
   */
  private static final List<Class<?>> excludedTypes = Arrays.asList(String.class);
  private final CallProvider resolver;
  private final ResultMatcherSettings sourceFinder;
  private final InvocationFactory methodFinder;
  private final ReflectiveMethodLookup constructorFinder;
  private final MethodIndex methodIndex;
  private final MockingDecider fallbackFilter;
  /**
   * Priority of the first returned chain; each later chain gets one less.
   */
  private final int depth;
  /**
   * Cap on the chains returned for one request; extra chains are dropped in lookup order.
   */
  private int maxResults = 3;

  public BuilderMethodStrategy(
      int depth,
      MethodIndex methodIndex,
      ClassLoaderTypes classLoaderTypes,
      @Nullable MockingDecider fallbackFilter,
      CallProvider resolver,
      ResultMatcherSettings sourceFinder,
      String targetPackage) {
    super(classLoaderTypes);
    this.depth = depth;
    this.methodIndex = methodIndex;
    // A null decider is replaced by DefaultMockingDecider, so shouldMock can be called below
    // without a null check.
    this.fallbackFilter = fallbackFilter != null ? fallbackFilter : new DefaultMockingDecider();
    this.resolver = resolver;
    this.sourceFinder = sourceFinder;
    this.constructorFinder = new ReflectiveMethodLookup(methodIndex, classLoaderTypes.getClassLoader());
    this.methodFinder = new InvocationFactory(targetPackage, classLoaderTypes.getClassLoader(), methodIndex);
  }

  @SuppressWarnings("RedundantIfStatement")
  @Override
  protected List generateValues(final Term invocation, final ProviderContext methodContext) {
    // A type the decider wants mocked gets no builder values at all, and the same holds when the
    // context turns builders off.
    if (fallbackFilter.shouldMock(invocation.getErasure())) {
      return Collections.emptyList();
    }

    if (!methodContext.isUseBuilders()) {
      return Collections.emptyList();
    }
    // The cast assumes the request is a TypeFactory; a request with no runtime class becomes null
    // and is stopped by the first check below.
    Class<?> returnType = ((TypeFactory) invocation).runtimeClass().orElse(null);
    // Example: a request for Integer stops here because unbox maps it to int, and a request for
    // ArrayList stops at the Collection check.
    if (returnType == null
        || returnType.isPrimitive()
        || ReflectionUtils.unbox(returnType).isPrimitive()
        || excludedTypes.contains(returnType)
        || returnType.isEnum()
        || returnType.isArray()
        || Collection.class.isAssignableFrom(returnType)
        || Map.class.isAssignableFrom(returnType)
        || ClassNames.packageOf(returnType.getName()).equals("java.util.function")
        || (ReflectionUtils.isAbstractClassOrInterface(returnType)
            && TypeChecks.isUnsupported(returnType))) {
      return Collections.emptyList();
    }

    // Built once and shared by every builder method tried below: a copy of the method context.
    final ProviderContext matcherContext = methodContext.<ProviderContext>increaseDepth(0).build();

    final List<TirValue> builderSteps = new ArrayList<>();
    // The lookup keeps only the build methods it can resolve.
    for (final RankedMethod rankedConstructor :
        constructorFinder.findMethods(
            (TypeFactory) invocation, methodContext.getObjectCreatorCallTrace())) {
      // The find result is taken without a presence check, relying on the lookup having kept only
      // resolvable methods.
      Executable constructor =
          ExecutableLookup.find(rankedConstructor.method, types.getClassLoader()).get();

      Optional<ExecutableInvocation> declaringType;
      // Only method-typed requests other than Optional get a builder invocation; any other request
      // leaves declaringType empty, so the found method is skipped.
      if (invocation instanceof TirMethod
          && !((TirMethod) invocation).getErasure().equals(Optional.class)) {

        // The found method's return type is looked up in the request's type system; with no
        // declaration the method cannot be typed and is skipped.
        final TypeDeclaration targetType =
            ((TirMethod) invocation).getTypeSystem().findDeclaration(((Method) constructor).getReturnType());
        if (targetType == null) {
          declaringType = Optional.empty();
        } else {
          final Term targetFactory = TypeFactory.of(targetType);
          final Executable finalExecutable = constructor;
          final Term finalTargetFactory = targetFactory;
          // Stands for the builder's declaring type, so the solver's binding for it becomes the
          // receiver type of the invocation.
          final InferenceVariable kVariable = new InferenceVariable();

          // Solve the builder's own type from its return type and declaring class
          final ConstraintSolver binder = new ConstraintSolver(InferenceContext.create());
          binder.add(
              new SubtypeConstraint(
                  TypeFactory.fromType(finalExecutable.getAnnotatedReturnType().getType()),
                  finalTargetFactory));
          binder.add(
              new EqualityConstraint(
                  new VariableType(kVariable),
                  TypeFactory.of(finalExecutable.getDeclaringClass(), false)));
          // An empty solution means the return type cannot fit the request under these
          // constraints, so this method yields no invocation.
          Optional<Solution> executableBinder = binder.solve();
          // Each type parameter of the executable is replaced by its binding, and a parameter with
          // no binding or bound to UnboundType becomes ModelAttributeNames.OBJECT. Example: for a
          // type parameter T that the constraints never fix, T is passed as OBJECT.
          declaringType =
              executableBinder.isPresent()
                  ? Optional.of(
                      ExecutableInvocation.of(
                          finalExecutable,
                          (TirMethod) executableBinder.get().getBindings().get(kVariable),
                          Stream.of(finalExecutable.getTypeParameters())
                              .map(
                                  executableBinder
                                      .get()
                                      .getBindings()
                                      ::get)
                              .map(
                                  instruction ->
                                      instruction == null
                                          || instruction.equals(UnboundType.INSTANCE)
                                          ? ModelAttributeNames.OBJECT
                                          : instruction)
                              .collect(Collectors.toList())))
                  : Optional.empty();
        }
      } else {
        declaringType = Optional.empty();
      }

      if (declaringType.isPresent()) {
        ExecutableInvocation builderMethod = declaringType.get();
        List<Step> dependencySteps = invokeMethod(builderMethod, methodContext, matcherContext);
        // An empty list means no builder instance or no call of the builder method could be made,
        // so that method contributes nothing.
        if (dependencySteps.size() > 0) {
          // The last step is the builder method invocation, so it becomes the value of the
          // TirValue.
          builderSteps.add(
              new TirValue(dependencySteps, dependencySteps.get(dependencySteps.size() - 1)));
        }
      }
    }

    if (builderSteps.isEmpty()) {
      return Collections.emptyList();
    }

    // Example: with five chains and maxResults 3, only the first three in lookup order are kept.
    List<TirValue> results =
        builderSteps.size() > maxResults ? builderSteps.subList(0, maxResults) : builderSteps;

    List<ObjectProviderResult> builderSeries = new ArrayList<>();
    // Example: depth 4 and three chains give priorities 4, 3 and 2 in the order the chains were
    // found.
    int currentPriority = depth;
    for (TirValue builderStep : results) {
      builderSeries.add(new ObjectProviderResult(builderStep, currentPriority--, this));
    }
    return builderSeries;
  }

  /**
   * Creates the builder from the first source candidate, applies the builder's methods that
   * return the builder type to it, then invokes the builder method.
   *
   * @param builderTarget the builder method to be invoked
   * @param methodContext invocation context for the call
   * @param matcherContext matcher context for the assignments
   * @return the steps ending in the builder method invocation, or an empty list
   */
  private List<Step> invokeMethod(
      final ExecutableInvocation builderTarget,
      final ProviderContext methodContext,
      final ProviderContext matcherContext) {
    // Only the first candidate's steps are used; its last step is the builder instance that every
    // later call receives.
    List<ObjectProviderResult> candidates =
        sourceFinder.provide(builderTarget.getDeclaringType(), methodContext);
    // With no candidate, or a candidate with no steps, there is no builder object to call on.
    if (candidates.isEmpty() || candidates.get(0).term().steps().size() == 0) {
      return Collections.emptyList();
    }
    // A fresh list, so appending the chain steps leaves the candidate's own step list as it was.
    List<Step> builderSteps = new ArrayList<>(candidates.get(0).term().steps());

    // Chainable methods are the instance methods of the declaring type that return that same
    // type. They are sorted so the chain order is deterministic.
    final List<ExecutableInvocation> sourceBuilderCandidates =
        methodIndex.methodsOf(ModelAttributeNames.typeNameOf(builderTarget.getDeclaringType())).keySet().stream()
            .flatMap(d -> Optionals.streamOf(ExecutableLookup.find(d, types.getClassLoader())))
            .map(
                d ->
                    methodFinder.create(
                        builderTarget.getDeclaringType(),
                        d,
                        new TypeFactory[0]))
            .filter(sourceBuilderCandidate -> !sourceBuilderCandidate.isStatic()
                && !sourceBuilderCandidate.isConstructor()
                && sourceBuilderCandidate.getReturnType().equals(builderTarget.getDeclaringType()))
            .sorted(TestGenerator.EXECUTABLE_ORDER)
            .collect(Collectors.toList());

    // Receiver of the next call. It moves to the last step of each applied chainable call, so
    // every call acts on the result of the previous one.
    Step builderMethodThis = builderSteps.get(builderSteps.size() - 1);
    for (ExecutableInvocation builderCandidate : sourceBuilderCandidates) {
      // A chainable method whose call the resolver cannot supply is skipped, and the chain goes on
      // with the same receiver.
      Optional<DirectCallResult> step =
          resolver.provideFirst(builderCandidate, matcherContext).stream().findFirst();
      if (step.isPresent()) {
        // Applying the call to the current receiver yields its argument steps followed by the call
        // itself; the final step is taken as the new receiver.
        List<Step> result = step.get().call.apply((TirExpression) builderMethodThis).steps();
        builderSteps.addAll(result);
        builderMethodThis = result.get(result.size() - 1);
      }
    }

    // The accumulated steps are the receiver, with the last step as the value.
    Optional<DirectCallResult> invocationStep =
        resolver.provideFirst(builderTarget, matcherContext).stream().findFirst();

    // If the builder method itself cannot be called, the whole chain is discarded, including the
    // chainable calls already built.
    if (!invocationStep.isPresent()) {
      return Collections.emptyList();
    }
    List<Step> invokeSteps = new ArrayList<>(builderSteps);
    // The builder method is applied to the receiver left by the last chainable call, so it sees
    // every value set on the builder.
    invokeSteps.addAll(invocationStep.get().call.apply((TirExpression) builderMethodThis).steps());
    final Step invokeStep = invokeSteps.get(invokeSteps.size() - 1);
    // The assertion only runs with assertions enabled.
    assert invokeStep instanceof InvocationStep
        : "Unexpected step type for builder method invoke: " + invokeStep.getClass().getName();
    return invokeSteps;
  }
}
