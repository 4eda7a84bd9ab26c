/*
 * Offers values for a requested type by calling constructors or static factory methods of its
 * implementations. buildSteps rejects mocked and unsuitable types and asks stepFinder, an
 * ImplementationFinder, for up to 15 non-abstract candidate types. For each candidate,
 * findConstructorSteps resolves the ranked executables from helper, matches them against the
 * request and keeps the first call the resolver produces for each. At most maxResults calls are
 * kept across all candidates, ranked from depth downward. Finding none raises a BaseException
 * naming the type.
 */
package com.zalviren.fuzztest.candidates;

import com.zalviren.tir.term.executable.Term;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.ClassNames;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.limitation.NoSuitableConstructorMessage;
import com.zalviren.cover.ris.config.mocking.policy.defaults.DefaultMockingDecider;
import com.zalviren.cover.provider.CallProvider;
import com.zalviren.cover.provider.CallResult;
import com.zalviren.cover.provider.AbstractValueProvider;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.TypeHint;
import com.zalviren.cover.provider.TypeProvider;
import com.zalviren.cover.values.executables.ExecutableLookup;
import com.zalviren.fuzztest.generation.RankedMethod;
import com.zalviren.fuzztest.mocking.TypeChecks;
import com.zalviren.index.MethodIndex;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.model.types.jvm.TirType;
import com.zalviren.tir.model.types.jvm.TypeFactory;
import com.zalviren.tir.model.loading.ClassLoaderTypes;
import com.zalviren.tir.types.lookup.InvocationFactory;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import org.slf4j.Logger;

/**
 * The {@code ConstructorStrategy} creates constructor call models that can be
 * used by FuzzTest.
 */
public class ConstructorStrategy extends AbstractValueProvider<ProviderContext> {
  private static final Logger log = LoggerFactory.getLogger(ConstructorStrategy.class);
  /**
   * Supplies the candidate implementation types for a request; it is built in the constructor over
   * the same index and methodFinder.
   */
  private final TypeProvider stepFinder;
  private final ExecutableCandidateFinder helper;
  private final MockingDecider fallbackFilter;
  private final CallProvider resolver;
  private final InvocationFactory methodFinder;
  private final MethodIndex methodIndex;
  /**
   * Priority of the first result; each later result is one lower.
   */
  private final int depth;
  private final String targetPackage;
  /**
   * Cap on results across all candidate types together, not per candidate.
   */
  private int maxResults = 3;

  /**
   * Types never built by this strategy. The list is checked with contains, so a subclass of a
   * listed type is not excluded by it.
   */
  private static final List<Class<?>> excludedTypes =
      Arrays.asList(
          Object.class, String.class, Pattern.class, Path.class, File.class, URI.class, URL.class);

  public ConstructorStrategy(
      int depth,
      MethodIndex methodIndex,
      ClassLoaderTypes classLoaderTypes,
      @Nullable MockingDecider fallbackFilter,
      CallProvider resolver,
      String targetPackage) {
    super(classLoaderTypes);
    this.depth = depth;
    this.targetPackage = targetPackage;
    this.methodIndex = methodIndex;
    // A null decider is replaced by DefaultMockingDecider, so shouldMock can be called without a
    // null check.
    this.fallbackFilter =
        fallbackFilter != null ? fallbackFilter : new DefaultMockingDecider();
    this.resolver = resolver;
    this.helper = new ExecutableCandidateFinder(methodIndex, classLoaderTypes.getClassLoader());
    this.methodFinder = new InvocationFactory(targetPackage,
                                              classLoaderTypes.getClassLoader(),
                                              this.methodIndex);
    this.stepFinder =
        new ImplementationFinder(types,
                                 this.methodIndex,
                                 methodFinder);
  }

  @Override
  protected List generateValues(final Term invocation, final ProviderContext methodContext) {
    // Delegates to buildSteps, which throws rather than returning an empty list when a screened
    // type yields no call.
    return buildSteps(invocation, methodContext);
  }

  protected List<ObjectProviderResult> buildSteps(
      final TirType invocation, final ProviderContext methodContext) {
    if (fallbackFilter.shouldMock(invocation.getErasure())) {
      return Collections.emptyList();
    }
    // A request with no runtime class is passed as null, which isRejectedType rejects.
    if (isRejectedType(((TypeFactory) invocation).runtimeClass().orElse(null))) {
      return Collections.emptyList();
    }

    final ProviderContext matcherContext = createContext(methodContext);
    // The limit applies to the flattened stream, so it caps the total. Example: two candidates
    // giving two calls each yield three results, two from the first candidate and one from the
    // second.
    List<CallResult> constructorSteps =
        candidateConstructors(invocation, methodContext)
            .flatMap(
                constructor ->
                    findConstructorSteps(invocation, constructor, methodContext, matcherContext)
                        .stream())
            .limit(maxResults)
            .collect(Collectors.toList());
    // Unlike the early returns above, finding no usable call is an error. When the request has no
    // runtime class, the message uses a ClassName built from the request's text.
    if (constructorSteps.isEmpty()) {
      throw new BaseException(
          new NoSuitableConstructorMessage(
              ((TypeFactory) invocation).runtimeClass().map(ClassName::of)
                  .orElse(ClassName.of("Unknown type: " + invocation))));
    }

    List<ObjectProviderResult> results = new ArrayList<>();
    // Example: depth 6 and two calls give priorities 6 and 5.
    int currentPriority = depth;
    for (CallResult constructorStep : constructorSteps) {
      results.add(new ObjectProviderResult(constructorStep.term,
                                currentPriority--,
                                this));
    }
    return results;
  }

  protected final List<CallResult> findConstructorSteps(
      final TirType invocation,
      final TypeHint constructor,
      final ProviderContext methodContext,
      final ProviderContext matcherContext) {
    List<CallResult> constructorSteps = new ArrayList<>();
    // Each ranked executable for the candidate type is resolved, and ones that cannot be loaded
    // are skipped.
    for (final RankedMethod rankedConstructor :
        helper.lookup((TypeFactory) constructor.type, targetPackage)) {
      Optional<Executable> resolved =
          ExecutableLookup.find(rankedConstructor.method, types.getClassLoader());
      if (!resolved.isPresent()) {
        continue;
      }
      Executable constructorExecutable = resolved.get();
      Optional<ExecutableInvocation> executable;
      // Requests that are not TirMethod never produce a call.
      if (invocation instanceof TirMethod) {
        Executable executableLocal = constructorExecutable;
        // A constructor is used when its declaring class matches the request, and the matched type
        // becomes the class the invocation is created on.
        if (executableLocal instanceof Constructor) {
          executable =
              Optional.ofNullable(ModelAttributeNames.matchType(executableLocal.getDeclaringClass(), invocation))
                  .map(
                      t ->
                          methodFinder.create(ModelAttributeNames.toClassType(t),
                                              executableLocal,
                                              new TypeFactory[0]));
        } else if (((TirMethod) invocation).getErasure().getJavaClass() == Optional.class
            || !Modifier.isStatic(executableLocal.getModifiers())) {
          // Factory methods are never used for an Optional request; an instance method is no
          // factory (one that returns its own type, as a builder's, would need the value it makes).
          executable = Optional.empty();
        } else {
          // A static method serves as a factory when its return type matches the request and
          // bindExecutable can bind it; no match or no binding leaves the method unused.
          executable =
              Optional.ofNullable(ModelAttributeNames.matchType(((Method) executableLocal).getReturnType(), invocation))
                  .flatMap(
                      c -> {
                        Optional<ExecutableInvocation> ctorExecutable =
                            ModelAttributeNames.bindExecutable(c, constructorExecutable);
                        ctorExecutable.isPresent();
                        return ctorExecutable;
                      });
        }
      } else {
        executable = Optional.empty();
      }

      Optional<?> result;
      // Only the first call the resolver provides for an executable is kept, so one executable
      // contributes at most one result.
      if (executable.isPresent()
          && (result =
                      resolver.provide(executable.get(), matcherContext).stream().findFirst())
              .isPresent()) {
        // The cast relies on the resolver's results being CallResult instances.
        constructorSteps.add((CallResult) result.get());
      }
    }
    return constructorSteps;
  }

  protected final Stream<TypeHint> candidateConstructors(
      final TirType invocation, final ProviderContext methodContext) {
    // Abstract candidate types are dropped before the cap, so up to 15 concrete types are
    // examined.
    return stepFinder.provide(invocation, methodContext)
        .stream()
        .filter(candidate -> !ModelAttributeNames.isAbstractType(candidate.type))
        .limit(15L);
  }

  /** The context of the calls' arguments: a copy of the value's context, with its call trace. */
  protected static ProviderContext createContext(final ProviderContext methodContext) {
    return methodContext.<ProviderContext>increaseDepth(0).build();
  }

  /**
   * Returns true for null, primitives, types that ReflectionUtils.unbox maps to a primitive, the
   * excluded types, enums, arrays, collections, maps and java.util.function types. A type that is
   * neither instantiable nor supported is also rejected.
   */
  public static boolean isRejectedType(@Nullable final Class<?> elementCls) {
    return !(elementCls != null
        && !elementCls.isPrimitive()
        && !ReflectionUtils.unbox(elementCls).isPrimitive()
        && !excludedTypes.contains(elementCls)
        && !elementCls.isEnum()
        && !elementCls.isArray()
        && !Collection.class.isAssignableFrom(elementCls)
        && !Map.class.isAssignableFrom(elementCls)
        && !ClassNames.packageOf(elementCls.getName()).equals("java.util.function")
        && (!ReflectionUtils.isAbstractClassOrInterface(elementCls)
            || !TypeChecks.isUnsupported(elementCls)));
  }

  /** The candidates that set the fields of the value; none, unless a strategy offers them. */
  protected List collectSetterCandidates(final TirType invocation, final ProviderContext methodContext) {
    return Collections.emptyList();
  }
}
