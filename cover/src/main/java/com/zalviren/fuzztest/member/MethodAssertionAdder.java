/*
 * Adds assertions to a fuzz case built around a group of methods. The constructor turns each
 * method into an invocation through a type instantiator. addAssertions collects the invocations
 * that the method index names, runs an AssertionGenerator over a copy of the case, and strips
 * assertion steps that cannot be traced to a target executable or a field. If no assertion is
 * left, it throws with a missing-observer message. Otherwise it post-processes the result and,
 * when steps were stripped, moves the assertion steps to the end, grouped by MemberKey.
 */
package com.zalviren.fuzztest.member;

import com.zalviren.index.MethodIndex;
import com.zalviren.assertion.generator.core.AssertionContext;
import com.zalviren.assertion.generator.core.AssertionGenerator;
import com.zalviren.assertion.generator.core.AssertionOptions;
import com.zalviren.assertion.generator.core.AssertionRecorder;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.commons.reflect.NameAndDescriptor;
import com.zalviren.cover.commons.reflect.ReflectionUtils;
import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.sandbox.loader.SandboxClassLoader;
import com.zalviren.cover.message.limitation.MissingObserverMessage;
import com.zalviren.cover.provider.ResultMatcherSettings;
import com.zalviren.cover.values.executables.ExecutableLookup;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.generator.AssertionAdder;
import com.zalviren.postprocess.assertions.AssertionPostProcessor;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.expr.MethodCallExpression;
import com.zalviren.tir.expr.access.FieldAccess;
import com.zalviren.tir.expr.assertions.ConditionAssertion;
import com.zalviren.tir.expr.assertions.ValueAssertion;
import com.zalviren.tir.expr.core.AssertionStatement;
import com.zalviren.tir.expr.nodes.Expression;
import com.zalviren.tir.steps.model.Step;
import com.zalviren.tir.code.expressions.MatcherExpression;
import com.zalviren.tir.types.generics.InstantiateTypeParameters;
import com.zalviren.tir.model.types.jvm.ClassType;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.type.node.ReferenceType;
import com.zalviren.tir.model.types.jvm.TypeFactory;

import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Implementation of AssertionAdder for a group of methods.
 */
public class MethodAssertionAdder implements AssertionAdder {
  private final List<ExecutableInvocation> executables;
  private final String className;
  private final Configuration configuration;
  private final ClassLoader classLoader;
  private final InstantiateTypeParameters typeInstantiator;
  private final MethodIndex methodIndex;

  public MethodAssertionAdder(
      MethodGroup packageMethods, Configuration configuration,
      SandboxClassLoader classLoader, MethodIndex methodIndex) {
    // Built from the group's package, and reused for every invocation below and later by the
    // generator.
    this.typeInstantiator =
        new InstantiateTypeParameters(
            packageMethods.getPackage(), classLoader, methodIndex);
    // Each method is resolved to a reflective Executable in the sandbox loader, and its class
    // becomes a ReferenceType. The invocation is then built with an empty type-argument array.
    this.executables =
        packageMethods.getMethods().stream()
            .map(method -> {
                Executable executable = method.toExecutable(classLoader);
                ReferenceType tirMethod = typeInstantiator.classType(method.getClass(classLoader));
                return typeInstantiator.invocation(
                    tirMethod, executable, new TypeFactory[0]);
              })
            .collect(Collectors.toList());
    // The group must hold at least one method, or get(0) throws; the name comes from the first
    // executable's declaring type.
    this.className = executables.get(0).getDeclaringType().getName();
    this.configuration = configuration;
    this.classLoader = classLoader;
    this.methodIndex = methodIndex;
  }

  @Override
  public TestCase addAssertions(
      TestCase fuzzCase,
      @Nullable ResultMatcherSettings unused,
      @Nullable SpringProxy unusedCtx) {
    ReferenceType c = executables.get(0).getDeclaringType();
    // One invocation per call in the fuzz case, in call order.
    List<ExecutableInvocation> executablesInFuzzCase =
        fuzzCase.getCalls().stream()
            .map(MatcherExpression::getInvocation)
            .collect(Collectors.toList());
    // Keyed by fuzz-case invocation; the fuzz case needs at least one call, since
    // mapExecutableNames reads the first element.
    Map<ExecutableInvocation, String> executableNames =
        mapExecutableNames(methodIndex, executablesInFuzzCase);

    // Named declared executables, plus named executables of the fuzz case
    // whose name is not yet taken
    Map<NameAndDescriptor, String> signatureNames =
        methodIndex.getMethodNames(((ClassType) c).getJavaClass().getName());
    // Group executables are matched to names by their signature (name plus descriptor) in the
    // index of the declaring class.
    Map<ExecutableInvocation, String> matchedInvocations =
        executables.stream()
            .filter(e -> signatureNames.containsKey(e.getSignature()))
            .collect(StreamCollectors.toMap(e -> e, e -> signatureNames.get(e.getSignature())));
    for (Map.Entry<NameAndDescriptor, String> entry : signatureNames.entrySet()) {
      // For example, if the fuzz case calls a named method that is not in the group, that name is
      // in executableNames but not yet matched, so the method is looked up by signature and added.
      if (executableNames.containsValue(entry.getValue())
          && !matchedInvocations.containsValue(entry.getValue())) {
        Optional<Executable> executable =
            ExecutableLookup.find(
                entry.getKey().toMethodIdentifier(((ClassType) c).getJavaClass().getName()), classLoader);
        if (executable.isPresent()) {
          // A generic declaring type gets an invocation bound to receiver type c; a non-generic
          // type gets a plain invocation.
          matchedInvocations.put(
              ((TypeFactory) c).getTypeInfo().isGeneric()
                  ? ExecutableInvocation.ofReceiverType(executable.get(), c, new TypeFactory[0])
                  : ExecutableInvocation.of(executable.get(), new TypeFactory[0]),
              entry.getValue());
        }
      }
    }

    AssertionGenerator generator =
        new AssertionGenerator(
            methodIndex, AssertionContext.create(fuzzCase, methodIndex));

    AssertionOptions options = AssertionOptions.defaults();
    // The generator works on a copy of the fuzz case's steps and is limited by the per-method soft
    // timeout in milliseconds.
    TestCase withAssertions =
        generator.generate(
            fuzzCase.copyWith(fuzzCase.getBody().getSteps()), Collections.emptySet(), true,
            typeInstantiator,
            configuration.getPerMethodTimeouts().getSoftTimeout().toMillis(),
            options, className, new AssertionRecorder(options));

    // Insertion order keeps the matched invocations first, then non-void group executables that
    // have no name among the fuzz-case calls and were not matched.
    Set<ExecutableInvocation> toAssertFor = new LinkedHashSet<>(matchedInvocations.keySet());
    toAssertFor.addAll(
        executables.stream()
            .filter(e -> !e.isVoid())
            .filter(e -> !executableNames.keySet().contains(e))
            .filter(i -> !matchedInvocations.keySet().contains(i))
            .collect(StreamCollectors.toSet()));

    // An assertion step is kept only if its call chain reaches a target invocation or a field;
    // steps with no call part count as non-asserted.
    Set<Expression> nonAssertedAssertionSteps =
        withAssertions.getBody().getSteps().stream()
            .filter(step -> step instanceof AssertionStatement)
            .filter(step -> callStepOf(step)
                      .map(
                          callStep -> !findMatchingKey(callStep, toAssertFor).isPresent())
                      .orElse(true))
            .collect(StreamCollectors.toSet());

    long numAssertions =
        withAssertions.getBody().getSteps().stream()
            .filter(step -> step instanceof AssertionStatement)
            .count();

    Set<ExecutableInvocation> removedKeys;
    // Stripping happens only if at least one assertion survives: with 5 assertions and 3
    // unmatched, 3 are removed; with 5 and 5, all stay and no reordering follows.
    if (numAssertions > nonAssertedAssertionSteps.size()) {
      // Remove the non-asserted assertions
      withAssertions.getBody().getStatements().removeAll(nonAssertedAssertionSteps);

      removedKeys = toAssertFor;
    } else {
      removedKeys = Collections.emptySet();
    }

    if (!withAssertions.hasAssertions()) {
      // The message lists the class's fields, leaving out static final fields and fields declared
      // by Enum.
      Class testedClass = ((ClassType) c).getJavaClass();
      throw new BaseException(
          new MissingObserverMessage(
              ReflectionUtils.fullyQualifiedFieldNames(
                  testedClass,
                  (Predicate<Field>) field ->
                      !(ReflectionUtils.isStatic(field) && ReflectionUtils.isFinal(field))
                          && !field.getDeclaringClass().equals(Enum.class))));
    }
    TestCase result = AssertionPostProcessor.getInstance().process(withAssertions);

    if (!removedKeys.isEmpty()) {
      // Move all assertions to the end, ordered by member key and then by
      // position.
      Map<Expression, MemberKey> toMove =
          result.getBody().getSteps().stream()
              .filter(step -> step instanceof AssertionStatement)
              .collect(
                  StreamCollectors.toMap(
                      step -> step,
                      step -> {
                        // Each assertion is keyed by the first target invocation or field on its
                        // chain, or else by its own call's executable. With assertions disabled, a
                        // step without a call part makes get() throw.
                        Optional<MatcherExpression> call = callStepOf(step);
                        assert call.isPresent()
                            : "expected assertion with call step";
                        return findMatchingKey(call.get(), removedKeys)
                            .orElse(MemberKey.forExecutable(
                                call.get().getInvocation().getExecutableType()));
                      }));
      // Steps are removed first and appended again in sorted order, which places them all at the
      // end of the body.
      result.getBody().getStatements().removeAll(toMove.keySet());
      Comparator<Map.Entry<Expression, MemberKey>> byKey =
          (first, second) -> first.getValue().compareTo(second.getValue());
      // Ties within one key keep their earlier order: steps at indexes 7 and 4 with the same key
      // come out as 4 then 7.
      Comparator<Map.Entry<Expression, MemberKey>> comparator =
          byKey.thenComparingInt(expr -> expr.getKey().getPosition().getIndex());
      List<Step> sorted =
          toMove.entrySet().stream()
              .sorted(comparator)
              .map(entry -> (Step) entry.getKey())
              .collect(Collectors.toList());
      result.getBody().getStatements().addAll(sorted);
    }

    return withAssertions;
  }

  /**
   * Returns the actual value of a value assertion or the condition of a condition assertion, but
   * only when it is a MatcherExpression.
   */
  private static Optional<MatcherExpression> callStepOf(Expression step) {
    if (!(step instanceof ValueAssertion || step instanceof ConditionAssertion)) {
      return Optional.empty();
    }
    Expression callStep =
        step instanceof ValueAssertion
            ? ((ValueAssertion) step).getActual()
            : ((ConditionAssertion) step).getCondition();
    if (!(callStep instanceof MatcherExpression)) {
      return Optional.empty();
    }
    return Optional.of((MatcherExpression) callStep);
  }

  /**
   * Finds the key for a call by walking through its chain of call targets.
   * Returns an executable key for the first invocation in the provided set,
   * or a field key if the chain ends in a field access.
   */
  private static Optional<MemberKey> findMatchingKey(MatcherExpression originalCall,
                                                     Set<ExecutableInvocation> invocationKeys) {
    Expression expr = originalCall;
    // The walk moves from each call to its receiver and continues only while the receiver's type
    // is a wrapper; any other receiver ends the walk at that expression.
    while (expr instanceof MethodCallExpression) {
      MatcherExpression call = (MethodCallExpression) expr;
      if (invocationKeys.contains(call.getInvocation())) {
        return Optional.of(MemberKey.forExecutable(call.getInvocation().getExecutableType()));
      }
      expr = call.getReceiver();
      if (!expr.getType().isWrapper()) {
        break;
      }
    }

    // A chain that ends at a field access yields a field key even though no invocation in the set
    // matched.
    if (expr instanceof FieldAccess) {
      FieldAccess fieldAccess = (FieldAccess) expr;
      return Optional.of(MemberKey.forField(fieldAccess.getFieldName()));
    }

    return Optional.empty();
  }

  /** Returns a name map for the executables that have a name. */
  public static Map<ExecutableInvocation, String> mapExecutableNames(
      MethodIndex methodIndex,
      List<ExecutableInvocation> executables) {
    // Names are read from the index for the first executable's class, so the list must be
    // non-empty; executables whose signature has no name are left out.
    Map<NameAndDescriptor, String> executableNames =
        methodIndex.getMethodNames(
            ((ClassType) executables.get(0).getDeclaringType()).getJavaClass().getName());
    return executables.stream()
        .filter(e -> executableNames.containsKey(e.getSignature()))
        .collect(StreamCollectors.toMap(e -> e, e -> executableNames.get(e.getSignature())));
  }
}
