/*
 * Turns one method under test into tests, leaving the work that differs to subclasses through
 * abstract hooks. prepareInputs builds a type resolver and the test components from the first
 * skeleton invocation. buildTests and buildSkeletonTests pass only the first invocation of their
 * lists on to generateTests and generateSingle.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.sandbox.execution.CallsUserCodeProtected;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

import javax.annotation.Nullable;

@CallsUserCodeProtected
public abstract class ExecutableSource extends AbstractTestGenerator {

  /**
   * Creates a source of tests for the given method.
   *
   * @param handle the method under test
   */
  @CallsUserCodeUnprotected
  ExecutableSource(
      final MethodIdentifier handle,
      @Nullable final Class<?> testedClass,
      final FuzzTestSession session) {
    // The single method handle is wrapped in a MethodGroup, the form the superclass constructor
    // takes.
    super(new MethodGroup(handle), testedClass, session);
  }

  @Override
  Pair<FuzzTestComponents, TypeResolver> prepareInputs(final List<ExecutableInvocation> skeletonTests) {
    // Only the first invocation is used, so an empty list makes get(0) throw
    // IndexOutOfBoundsException; callers must pass at least one.
    final ExecutableInvocation canonical = skeletonTests.get(0);
    final TypeResolver resolver =
            DiAttributeFactory.forScenario(this, canonical, buildSpringRules(canonical));
    // The resolver built just above goes into createTarget, so the components are built against
    // the same resolver that is returned paired with them.
    final FuzzTestComponents components = createTarget(canonical, resolver, buildSpringRules(canonical));
    return Pair.of(components, resolver);
  }

  abstract FuzzTestComponents createTarget(
      ExecutableInvocation canonical,
      TypeResolver resolver,
      MockingDecider mockingDecider);

  @CallsUserCodeUnprotected
  abstract List<TestCase> generateTests(
      ExecutableInvocation call,
      FuzzTestComponents components,
      TypeResolver resolver);

  @Override
  @CallsUserCodeUnprotected
  final List<TestCase> buildTests(
      final List<ExecutableInvocation> skeletonTests,
      final FuzzTestComponents components,
      final TypeResolver resolver) {
    // Any invocations after the first are ignored here.
    return generateTests(skeletonTests.get(0), components, resolver);
  }

  @CallsUserCodeUnprotected
  abstract List<TestCase> generateSingle(ExecutableInvocation skeletonTest);

  @Override
  @CallsUserCodeUnprotected
  final List<TestCase> buildSkeletonTests(List<ExecutableInvocation> skeletonTest) {
    // As in buildTests, only the first skeleton invocation is used, and the list must not be
    // empty.
    return generateSingle(skeletonTest.get(0));
  }
}
