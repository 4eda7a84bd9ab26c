/*
 * Builds the type resolver used for dependency injection when generating a test for one method. It
 * picks the target type, describes the test method with the owner's classpath loader, feature flag
 * and active profiles, and adds configuration classes when no locations are set. It then asks the
 * owner's context for a solver, which creates the resolver and leaves each mocking choice to the
 * given MockingDecider.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.spring.proxy.ConstantFeatures;
import com.zalviren.cover.spring.lite.TestMethodInfo;
import com.zalviren.tir.MethodSolver;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;
import com.zalviren.tir.model.types.jvm.TirMethod;

public final class DiAttributeCreator implements DiAttributeFactory {
  private final SpringFrameworkGenerator owner;

  public DiAttributeCreator(SpringFrameworkGenerator owner) {
    this.owner = owner;
  }

  @Override
  public final TypeResolver createDiAttribute(ExecutableInvocation methodUnderTest, MockingDecider decider) {
    ConstantFeatures constantFeatures = new ConstantFeatures();

    // The owner's implementation type, when set, overrides the declaring type of the method under
    // test.
    TirMethod method = owner.getImplementationType() != null
        ? owner.getImplementationType() : methodUnderTest.getDeclaringType();

    TestMethodInfo methodInfo = TestMethodInfo.create(
        owner.classpathLoader,
        method,
        methodUnderTest,
        constantFeatures,
        owner.configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS),
        owner.configuration.getActiveProfiles());
    // Without XML files, the context is made of the configuration classes the settings name.
    if (!methodInfo.getContextConfiguration().hasLocations()) {
      methodInfo.getContextConfiguration().addClasses(TestUtils.loadClasses(
          owner.configuration.getSpringConfigurationClasses(), owner.context.getUserClassLoader()));
    }

    MethodSolver solver = owner.context.findScenario(methodInfo).get();

    // The second shouldMock argument is true only when Spring integration tests are disabled.
    return solver.createResolver(method, methodInfo, factory ->
        factory.matches(type -> decider.shouldMock(
            type,
            !owner.configuration.isEnabled(Feature.SPRING_INTEGRATION_TESTS))));
  }
}
