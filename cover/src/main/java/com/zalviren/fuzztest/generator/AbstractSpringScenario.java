package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.RefinementLoop;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.List;

import javax.annotation.Nullable;

/**
 * A scenario of one method of a Spring component: its seeds come from the generator the subclass
 * creates for the engine's components and the Spring resolver, and the refinement loop fuzzes
 * them.
 */
public abstract class AbstractSpringScenario extends SimpleScenario {

  /** The project's Spring factories, read by the DI attribute factories. */
  final SpringFactories springFactories;

  /** The Spring proxy of the user's class loader. */
  final SpringProxy proxy;

  protected AbstractSpringScenario(
      final MethodIdentifier method,
      @Nullable final Class<?> testedClass,
      final FuzzTestSession session,
      final SpringFactories springFactories,
      final SpringProxy proxy) {
    super(method, testedClass, session);
    this.springFactories = springFactories;
    this.proxy = proxy;
  }

  /** Creates the source of the seed tests for the given components and Spring resolver. */
  protected abstract TestSource createGenerator(
      FuzzTestComponents components, TypeResolver resolver);

  @Override
  @CallsUserCodeUnprotected
  List<TestCase> generateTests(
      final ExecutableInvocation invocation,
      final FuzzTestComponents components,
      final TypeResolver resolver) {
    final TestSource seeds = createGenerator(components, resolver);
    return new RefinementLoop(configuration, components, invocation, getTimeout())
        .refine(
            seeds.generate(CallSite.forCall(invocation, getImplementationType()), Integer.MAX_VALUE),
            configuration.getFuzzingIterations(),
            false);
  }
}
