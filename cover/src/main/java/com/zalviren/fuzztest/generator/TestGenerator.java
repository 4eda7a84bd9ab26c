/*
 * Generates tests for a group of methods of one class by first obtaining an instance to call them
 * on and then recording one act step per callable method. resolveCandidates chooses how the
 * instance is made: an enum constant through valueOf, accessible or found constructors, or an
 * object from the result matcher settings. It throws a BaseException with a limitation message
 * when none of these works. buildTestCase then calls the methods on that instance in groups
 * computed by analyzeCandidates, each group sorted by EXECUTABLE_ORDER, and fails only when no
 * step was added. buildSkeletonTests instead assembles tests from the method list with
 * TestCaseBuilder.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.provider.DirectCallResult;
import com.zalviren.cover.provider.ObjectProviderResult;
import com.zalviren.cover.provider.ProviderContext;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.message.limitation.ClassInstantiationMessage;
import com.zalviren.cover.message.limitation.NoConstantsInEnumMessage;
import com.zalviren.cover.message.limitation.NoSuitableConstructorMessage;
import com.zalviren.cover.message.testability.EmptyMethodMessage;
import com.zalviren.cover.message.testability.ShouldBeTestedMessage;
import com.zalviren.cover.message.testability.TrivialConstructorMessage;
import com.zalviren.fuzztest.support.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.GenerationContext;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.shaded.org.objectweb.asm.Type;
import com.zalviren.tir.DefaultTypeResolver;
import com.zalviren.tir.StatementBuilder;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TestCaseWriter;
import com.zalviren.tir.TestWriter;
import com.zalviren.tir.TirExpression;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.analysis.source.SourceLocations;
import com.zalviren.tir.expressions.KnownStubHandle;
import com.zalviren.tir.expressions.nodes.ExpressionNode;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.model.ModelAttributeNames;
import com.zalviren.tir.model.code.members.ClassReference;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.term.core.Term;
import com.zalviren.tir.term.executable.ClassTypeTerm;

import java.lang.reflect.Executable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class TestGenerator extends BaseScenario {
  /**
   * Sorting by the string from getJBMCSignature gives an order that does not depend on set or map
   * iteration, so repeated runs add steps in the same order.
   */
  public static final Comparator<ExecutableInvocation> EXECUTABLE_ORDER =
      Comparator.comparing(invocation -> ReflectionUtils.getJBMCSignature(invocation.getExecutable()));

  public TestGenerator(MethodGroup methods, @Nullable Class<?> testedClass,
      FuzzTestSession session) {
    super(methods, testedClass, session);
  }

  @Override
  final List<TestCase> buildTests(List<ExecutableInvocation> mustBeTested,
      FuzzTestComponents components, TypeResolver typeFactory) {
    List<TestCase> scenarios = resolveCandidates(mustBeTested, components);
    // Each resulting case is labelled when it holds more than one method call.
    scenarios.forEach(TestGenerator::markGettersAndSetters);
    return scenarios;
  }

  @Override
  final Pair<FuzzTestComponents, TypeResolver> prepareInputs(List<ExecutableInvocation> muts) {
    // Only the first method is used to build the components, and the whole group shares them.
    ExecutableInvocation mut = muts.get(0);
    FuzzTestComponents components = createScenario(mut);
    TypeResolver typeFactory = new DefaultTypeResolver();
    return Pair.of(components, typeFactory);
  }

  private List<TestCase> resolveCandidates(List<ExecutableInvocation> mutList,
      FuzzTestComponents components) {

    // The declaring type of the first method stands for the whole group.
    TirMethod mut = mutList.get(0).getDeclaringType();

    BaseException noSuitableFailure = null;

    // Enums skip constructor lookup entirely and use a constant built by fromEnums.
    if (mut.getJavaClass().isEnum()) {
      return fromEnums(mutList, components, mut);
    }

    // The candidates build the object acted on, so they are the constructors among the methods.
    List<ExecutableInvocation> candidates = filterAccessible(mutList.stream()
        .filter(ExecutableInvocation::isConstructor).collect(Collectors.toList()));

    if (candidates.isEmpty()) {
      // When nothing is accessible, the class members are looked up reflectively. If any are
      // found, an instance is built directly, and its failure is recorded and thrown only if no
      // constructor is found either.
      // Constructors become the candidates afterwards in every case.
      List<Executable> privates = mut.getMembers();

      if (!privates.isEmpty()) {
        try {
          return buildFromInstance(
              mutList,
              components);
        } catch (BaseException e) {
          noSuitableFailure = e;
        }
      }

      candidates = findConstructors(mut);

      if (candidates.isEmpty() && noSuitableFailure != null) {
        throw noSuitableFailure;
      }
    }

    // no constructor found: fall back to instantiating the class directly
    if (candidates.isEmpty() && noSuitableFailure == null) {
      // The constructor message replaces whatever buildFromInstance throws. This branch is reached
      // only when getMembers returned nothing and findConstructors found none, because a kept
      // failure was already thrown above.
      BaseException exception =
          new BaseException(new NoSuitableConstructorMessage(ClassName.of(mut.getJavaClass())));

      try {
        return buildFromInstance(
            mutList,
            components);
      } catch (BaseException inner) {
        throw exception;
      }
    }

    // A concrete class whose single candidate constructor is trivial yields no test, and the
    // limitation is reported instead. With two or more candidates, or for abstract classes and
    // interfaces, this check is skipped.
    if (!ReflectionUtils.isAbstractClassOrInterface(mut.getJavaClass())
        && candidates.size() == 1) {
      final ExecutableInvocation method = candidates.get(0).getCallee();

      if (method.isTrivial()) {
        throw new BaseException(new TrivialConstructorMessage());
      }
    }

    return buildTestsForCandidates(
        mutList,
        components,
        candidates);
  }

  private List<TestCase> buildTestsForCandidates(List<ExecutableInvocation> mutList,
      FuzzTestComponents components, List<ExecutableInvocation> candidates) {
    List<TestCase> result = new ArrayList<>();
    BaseException exception = null;

    // Each candidate constructor gets its own test case, built from its execution term and then
    // run by runAct. A failing candidate does not stop the loop.
    for (ExecutableInvocation candidate: candidates) {
      try {
        TestCase testCase = buildTestCase(mutList,
                components,
                getExecution(candidate, components,
                    mutList.get(0))
                    .term);

        runAct(
            components,
            candidate.getMethodId(),
            testCase);

        result.add(testCase);
      } catch (BaseException inner) {
        exception = inner;
      }
    }


    // After the loop, the last caught exception is thrown if any candidate failed, and then the
    // successful cases are not returned.
    if (exception != null) {
      throw exception;
    }

    return result;
  }

  private List<TestCase> fromEnums(List<ExecutableInvocation> muts, GenerationContext components,
      TirMethod mut) {
    assert mut.getJavaClass().isEnum() : "enums only";
    Class<?> enumClass = mut.getJavaClass();
    // An enum with no constants cannot produce a receiver, so it is reported as a limitation.
    if (enumClass.getEnumConstants().length == 0) {
      throw new BaseException(new NoConstantsInEnumMessage(
              ClassName.of(enumClass)));
    }

    StatementBuilder builder =
        StatementBuilder.create(components.getTypes());

    // Example: for enum Color { RED, GREEN } the receiver becomes Color.valueOf("RED"). The first
    // constant's name is passed as a string constant, and the descriptor is (Ljava/lang/String;)
    // followed by the enum's own type descriptor, here LColor;.
    Enum enumConstant = (Enum) enumClass.getEnumConstants()[0];

    KnownStubHandle enumExpression =
        builder.constant(ModelAttributeNames.STRING_TYPE,
            enumConstant.name());

    TirExpression result = builder.toExpression(builder.staticCall(enumClass, "valueOf",
        "(Ljava/lang/String;)" + Type.getDescriptor(mut.getJavaClass()),
        new ExpressionNode[]{ enumExpression }));

    TestCase testCase = buildTestCase(muts, components, Term.of(result));

    return Collections.singletonList(testCase);
  }

  private List<TestCase> buildFromInstance(
      List<ExecutableInvocation> muts,
      FuzzTestComponents components) {
    // The provided object becomes the receiver for all methods in a single test case.
    Term target = instantiateTarget(
        components,
        muts).term();

    return Collections.singletonList(buildTestCase(muts, components, target));
  }

  private static ObjectProviderResult instantiateTarget(FuzzTestComponents components,
      List<ExecutableInvocation> muts) {
    ClassTypeTerm mut = muts.get(0).getDeclaringType();

    ResultMatcherSettings resultMatcherSettings = components.getResultMatcherSettings();

    // The provider is queried at the components' depth with the first method in the context; an
    // empty Optional is reported as a ClassInstantiationMessage naming the declaring type.
    Optional<ObjectProviderResult> target =
        resultMatcherSettings.provideObject(mut,
            ProviderContext.builder(components.getDepth(), muts.get(0)).setAvoidNull(true).build());

    if (!target.isPresent()) {
      throw new BaseException(new ClassInstantiationMessage(ClassName.of(mut.getJavaClass())));
    }
    return target.get();
  }

  /**
   * Builds a test case that calls the methods under test on the given expression.
   *
   * @param muts List of methods under test
   * @param components Generation context
   * @param expr   Expression the methods under test are called on
   */
  private TestCase buildTestCase(List<ExecutableInvocation> muts,
      GenerationContext components,
      Term expr) {

    assert !muts.isEmpty() : "List of MUTs should not be empty";

    TestCaseWriter testCaseWriter = TestCaseWriter.create(components.getTypes());

    TestCaseWriter writer = TestWriter.create(testCaseWriter);

    // The receiver expression is written first so that later steps can call methods on its result.
    writer.add(expr);

    // Source locations are recorded for the first method only.
    SourceLocations.record(writer, muts.get(0));

    BaseScenario.ActSection section = new BaseScenario.ActSection(writer);

    // When the receiver is a matcher expression whose invocation is one of the methods under test,
    // that invocation is added as a step, so it counts toward the non-empty check below.
    if (expr.getResult() instanceof MatcherExpression) {
      MatcherExpression matcherExpr = (MatcherExpression) expr.getResult();
      // if this is root MUT
      if (muts.contains(matcherExpr.getInvocation())) {
        section.addStep(matcherExpr);
      }
    }

    Candidates candidates = analyzeCandidates(muts);

    List<BaseException> failures = new ArrayList<>();
    // Groups run in this order: called methods, empty methods, the remaining ones, then excluded
    // methods. Failures in each group are gathered without stopping the other groups, and all
    // steps extend the same receiver.
    collectFailures(candidates.enumsOrCalled, expr.getResult(),
        section,
        components,
        muts)
        .forEach(failures::add);
    collectFailures(candidates.getterSetterCandidates, expr.getResult(),
        section,
        components,
        muts)
        .forEach(failures::add);
    collectFailures(candidates.remainingCandidates, expr.getResult(),
        section,
        components,
        muts)
        .forEach(failures::add);
    // Methods in the excluded set are still attempted, last, so any steps they add follow those of
    // every other group.
    collectFailures(muts.stream()
            .filter(it -> candidates
                .excludedNames.contains(it.getMethodInfo().getId()))
            .collect(Collectors.toList()),
        expr.getResult(),
        section,
        components,
        muts)
        .forEach(failures::add);

    // A test is kept when at least one step was added, and then failures of other methods are
    // dropped; otherwise the first collected failure is thrown.
    if (section.getSteps().isEmpty()) {
      assert !failures.isEmpty() : "each MUT that is not called should trigger an exception";
      throw failures.get(0);
    }

    TestCase result = section.build();

    TestUtils.applyTypes(
        components.getExceptionMatcher(),
        muts.get(0),
        result,
        components.getTypes());
    return result;
  }

  private static List<BaseException> collectFailures(List<ExecutableInvocation> candidates,
      Expression subject,
      BaseScenario.ActSection section,
      GenerationContext components,
      List<ExecutableInvocation> muts) {
    List<BaseException> failures = new ArrayList<>();
    // Methods for which findExecution returns nothing are skipped without a failure and simply add
    // no step.
    for (ExecutableInvocation enumGetName : candidates) {

      Optional<DirectCallResult> execution =
          findExecution(enumGetName,
              components,
              muts.get(0));

      if (execution.isPresent()) {
        // The call function is applied to the shared receiver, extending it with this method's
        // call before executeStep adds it to the section.
        Term extended =
            execution.get().call.apply(subject);
        try {
          executeStep(extended, enumGetName.getMethodId(),
              section,
              components);
        } catch (BaseException inner) {
          failures.add(inner);
        }
      }
    }
    return failures;
  }

  private Candidates analyzeCandidates(List<ExecutableInvocation> mustBeTested) {
    Candidates result = new Candidates();

    // Only the keys of the finder's map are used; its values are ignored.
    Map<ExecutableInvocation, ?> enumsAndCalled = CalledMethodLookup.Finder.find(
        observerIndex,
        mustBeTested);

    Set<ExecutableInvocation> executables = enumsAndCalled.keySet();

    result.enumsOrCalled = executables.stream()
        .sorted(EXECUTABLE_ORDER)
        .collect(Collectors.toList());

    // The list named setters holds the methods whose testability entry is an EmptyMethodMessage,
    // sorted like the other groups.
    List<ExecutableInvocation> setters = findEmptyMethods(
        mustBeTested)
        .stream()
        .sorted(EXECUTABLE_ORDER)
        .collect(Collectors.toList());

    result.getterSetterCandidates = setters;

    Set<MethodIdentifier> toExclude = observerIndex
        .getExcludedMethods(mustBeTested.get(0).getDeclaringType().getJavaClass().getName());

    result.excludedNames = toExclude;

    result.mutsWithSetters = mustBeTested.stream()
        .filter(ExecutableInvocation::isSetter)
        .collect(StreamCollectors.toSet());

    // This group holds what is left: a method that is called, empty, excluded by method id or a
    // setter is not placed here, so none of the first three groups repeats a method from another.
    List<ExecutableInvocation> stubbedWithParameters = mustBeTested.stream()
        .filter(it ->
            !setters.contains(it) &&
                !executables.contains(it) &&
                !toExclude.contains(it.getMethodId()) &&
                !it.isSetter()
        ).sorted(EXECUTABLE_ORDER)
        .collect(Collectors.toList());
    result.remainingCandidates = stubbedWithParameters;
    return result;
  }

  /**
   * Mutable holder filled in a single pass by analyzeCandidates; its fields are null until then.
   */
  final static class Candidates {
    List<ExecutableInvocation> enumsOrCalled;
    List<ExecutableInvocation> getterSetterCandidates;
    Set<MethodIdentifier> excludedNames;
    Set<ExecutableInvocation> mutsWithSetters;
    List<ExecutableInvocation> remainingCandidates;
  }

  @Override
  final List<TestCase> buildSkeletonTests(List<ExecutableInvocation> mustBeTested) {
    ClassReference mut = mustBeTested.get(0).getDeclaringType();
    List<ExecutableInvocation> setters = mustBeTested.stream()
        .filter(ExecutableInvocation::isSetter)
        .collect(Collectors.toList());

    // Keys of the priority-methods map are compared with each method id to move those methods to
    // the front; the values are ignored.
    Map<?, ?> empties = observerIndex.getPriorityMethods(
        mut.getJavaClass().getName());

    Set<?> emptyKeys = empties.keySet();

    // ensure these methods are before all other methods

    Map<Boolean, List<ExecutableInvocation>> collect = mustBeTested.stream()
        .collect(Collectors.partitioningBy(it -> emptyKeys.contains(it.getMethodId())));

    List<ExecutableInvocation> mustBeTestedOrdered = new ArrayList<>();
    // partitioningBy keeps the encounter order within each part, so priority methods come first in
    // their original order, followed by the rest in theirs.
    mustBeTestedOrdered.addAll(collect.getOrDefault(true, Collections.emptyList()));
    mustBeTestedOrdered.addAll(collect.getOrDefault(false, Collections.emptyList()));

    List<TestCase> result;
    // Without setters a single test is built. Static methods are called with a null receiver, and
    // the non-static methods share one receiver made by nullableValueFor from the first of them.
    if (setters.isEmpty()) {
      TestCaseBuilder builder = new TestCaseBuilder(typeFactory);
      mustBeTestedOrdered.stream().filter(ExecutableInvocation::isStatic)
          .forEach(it -> builder.statementFor(it, null));

      List<ExecutableInvocation> normal = mustBeTestedOrdered.stream().filter(it -> !it.isStatic())
          .filter(it -> !it.isSetter()).collect(Collectors.toList());

      if (!normal.isEmpty()) {
        Step receiver = builder.nullableValueFor(normal.get(0));
        normal.forEach(it -> builder.statementFor(it, receiver));
      }

      result = Collections.singletonList(builder.build());
    } else {
      result = new ArrayList<>();

      // With setters, one test is built per setter, and that setter's statement is the receiver
      // for every non-static, non-setter method. For example, two setters and three plain methods
      // give two tests, each with its static calls, one setter and three calls.
      for (ExecutableInvocation setter : setters) {
        TestCaseBuilder builder = new TestCaseBuilder(typeFactory);

        mustBeTestedOrdered.stream().filter(ExecutableInvocation::isStatic)
            .forEach(it -> builder.statementFor(it, null));

        Step receiver = (Step) builder.statementFor(setter, null);

        mustBeTestedOrdered.stream().filter(it -> ! it.isStatic())
            .filter(it -> !it.isSetter())
            .forEach(it -> builder.statementFor(it, receiver));
        result.add(builder.build());
      }
    }

    result.forEach(TestGenerator::markGettersAndSetters);

    return result;
  }

  private Set<ExecutableInvocation> findEmptyMethods(
      List<ExecutableInvocation> mustBeTested) {
    // Methods with no testability entry default to ShouldBeTestedMessage, so they are never
    // counted as empty.
    Predicate<ExecutableInvocation> empty = it ->
            observerIndex.getTestability(it.getMethodId())
                .orElse(new ShouldBeTestedMessage()) instanceof EmptyMethodMessage;


    return mustBeTested.stream()
        .filter(empty)
        .collect(StreamCollectors.toSet());
  }

  static void markGettersAndSetters(TestCase test) {
    List<?> nodes = test.getMethodCalls();
    // The label is added only when the test has two or more method calls; a single call leaves the
    // metadata unchanged.
    if (nodes.size() > 1) {
      test.editMetadata(it -> it.addLabel("getters and setters"));
    }
  }

  @Override
  public final String describe() {
    return "TrM";
  }

}
