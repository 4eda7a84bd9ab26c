package com.zalviren.fuzztest.generator;

import com.zalviren.cover.spring.SpringFactoryRegistry;
import com.zalviren.cover.spring.SpringMockAttribute;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;

/**
 * The mocked collaborators of a Spring controller: none in an integration test, otherwise those the
 * mocking decisions mock.
 */
public final class SpringScenarioDiAttributes implements DiAttributeFactory {

  private final SpringScenario scenario;

  public SpringScenarioDiAttributes(final SpringScenario scenario) {
    this.scenario = scenario;
  }

  @Override
  public TypeResolver createDiAttribute(
      final ExecutableInvocation methodUnderTest, final MockingDecider mocks) {
    // The scenario's implementation type, when set, takes precedence over the receiver type.
    final TirMethod component =
        scenario.getImplementationType() != null
            ? scenario.getImplementationType()
            : methodUnderTest.getReceiverType();
    final SpringFactoryRegistry beans =
        SpringFactoryRegistry.create(
            TirMethod.of(component.resolveClass()), scenario.springFactories);
    return SpringMockAttribute.fromMockDependencies(
        beans,
        scenario.integration
        ? type -> false
        : type -> type.anyClassMatches(c -> mocks.shouldMock(c, true)));
  }
}
