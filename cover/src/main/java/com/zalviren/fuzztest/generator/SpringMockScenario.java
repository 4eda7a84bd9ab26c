package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.spring.MockBeanAttribute;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.generator.core.FilteringScenarioGenerator;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import javax.annotation.Nullable;

/**
 * The scenario of a method of a Spring component whose collaborators are the Spring context's
 * beans, mocked as the mocking decisions say unless integration tests are wanted.
 */
public class SpringMockScenario extends AbstractSpringScenario {

  /** Whether the component's collaborators are the context's beans rather than mocks. */
  final boolean integration;

  public SpringMockScenario(
      final MethodIdentifier method,
      @Nullable final Class<?> testedClass,
      final FuzzTestSession session,
      final boolean integration) {
    super(
        method,
        testedClass,
        session,
        session.getSpringProxy().getSpringFactories(),
        session.getSpringProxy());
    this.integration = integration;
  }

  @Override
  FuzzTestComponents createTarget(
      final ExecutableInvocation invocation,
      final TypeResolver resolver,
      final MockingDecider rules) {
    return buildFuzzTarget(invocation)
        .setMockingDecider(rules)
        .setCreateMocks(!flagged && !integration)
        .setSpringProxy(proxy)
        .build();
  }

  /**
   * With a Spring test context's configuration as the resolver, the seeds call the method on the
   * context's bean ({@link FilteringScenarioGenerator}); else they make the component as
   * {@link SimpleScenario}'s do.
   */
  @Override
  protected TestSource createGenerator(
      final FuzzTestComponents components, final TypeResolver resolver) {
    if (resolver instanceof MockBeanAttribute) {
      return FilteringScenarioGenerator.create(resolver, components, null);
    }
    final ActionGenerator source = ActionGenerator.create(components);
    source.setDiAttribute(resolver);
    return source;
  }

  @Override
  public String describe() {
    return integration ? "SMI" : "SM";
  }
}
