package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.support.TestCaseBuilder;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.member.MethodAssertionAdder;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The scenario of one method tested on its own: the engine instantiates its receiver through each
 * way it finds, calls the method, and the refinement loop fuzzes the arguments for coverage.
 */
public class SimpleScenario extends ExecutableSource {

  public SimpleScenario(
      final MethodIdentifier method, @Nullable final Class<?> testedClass, final FuzzTestSession session) {
    super(method, testedClass, session);
  }

  @Override
  FuzzTestComponents createTarget(
      final ExecutableInvocation invocation, final TypeResolver resolver, final MockingDecider rules) {
    // Mocking is on only when the scenario is not flagged and the MOCKING feature is on.
    return buildFuzzTarget(invocation)
        .setMockingDecider(rules)
        .setCreateMocks(!flagged && configuration.isEnabled(Feature.MOCKING))
        .build();
  }

  @Override
  @CallsUserCodeUnprotected
  List<TestCase> generateTests(
      final ExecutableInvocation invocation,
      final FuzzTestComponents components,
      final TypeResolver resolver) {
    final ActionGenerator seeds = ActionGenerator.create(components);
    seeds.setDiAttribute(resolver);
    return new RefinementLoop(configuration, components, invocation, getTimeout())
        .refine(
            seeds.generate(CallSite.forCall(invocation, getImplementationType()), Integer.MAX_VALUE),
            configuration.getFuzzingIterations(),
            false);
  }

  @Override
  List<TestCase> generateSingle(final ExecutableInvocation invocation) {
    final TestCaseBuilder testCaseBuilder = new TestCaseBuilder(typeFactory);
    testCaseBuilder.statementFor(invocation, testCaseBuilder.nullableValueFor(invocation));
    return Collections.singletonList(testCaseBuilder.build());
  }

  @Override
  protected AssertionAdder createTestHelper() {
    return new MethodAssertionAdder(
        targetMethod, configuration, context.getUserClassLoader(), context.getObserverIndex());
  }

  @Override
  public String describe() {
    return "SS";
  }
}
