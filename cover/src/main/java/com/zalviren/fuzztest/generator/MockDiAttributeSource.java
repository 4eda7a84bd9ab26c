/*
 * Builds a Spring dependency-injection attribute whose dependencies are mocked according to a
 * mocking decider. The root is the factory's implementation type or, if that is null, the receiver
 * type of the method under test.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.spring.SpringFactoryRegistry;
import com.zalviren.cover.spring.SpringMockAttribute;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;

public final class MockDiAttributeSource implements DiAttributeFactory {

  private final MockFactory factory;

  public MockDiAttributeSource(MockFactory factory) {
    this.factory = factory;
  }

  @Override
  public final TypeResolver createDiAttribute(
      ExecutableInvocation methodUnderTest, MockingDecider mocks) {
    TirMethod houseComponent =
        this.factory.getImplementationType() != null ? this.factory.getImplementationType() : methodUnderTest.getReceiverType();
    SpringFactoryRegistry entity =
        SpringFactoryRegistry.create(
            TirMethod.of(houseComponent.resolveClass()), this.factory.springFactories);
    // A type is mocked when any class in it satisfies the decider; the second argument is true
    // only when Spring integration tests are disabled.
    return SpringMockAttribute.fromMockDependencies(
        entity, type -> type.anyClassMatches(c -> mocks.shouldMock(c, !this.factory.configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS))));
  }
}
