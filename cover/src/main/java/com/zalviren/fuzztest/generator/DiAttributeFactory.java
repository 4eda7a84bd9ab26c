package com.zalviren.fuzztest.generator;

import com.zalviren.fuzztest.session.AbstractScenarioSource;
import com.zalviren.tir.DefaultTypeResolver;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

/**
 * Defines the DI Attributes that should be used for covering calls to the method.
 */
@FunctionalInterface
public interface DiAttributeFactory {
  /**
   * Creates a DI Attribute for the given executable.
   *
   * @param executable Given executable
   * @param invocation The mocking decider to use
   * @return The DI Attributes
   */
  TypeResolver createDiAttribute(
      ExecutableInvocation executable, MockingDecider invocation);

  /**
   * Creates a DI Attribute based on the given executable and scenario source.
   *
   * @param scenarioSource Given scenario source
   * @param executable Given executable
   * @param mockingDecider The mocking decider to use
   * @return The DI Attributes
   * @throws IllegalArgumentException if the type of scenario is unknown
   */
  static TypeResolver forScenario(
      ExecutableSource scenarioSource,
      ExecutableInvocation executable,
      MockingDecider mockingDecider) {
    DiAttributeFactory factory;
    AbstractScenarioSource source = scenarioSource;
    // The earliest matching branch wins, so a subtype listed after one of its supertypes would
    // never be reached.
    if (scenarioSource instanceof MockFactory) {
      factory = new MockDiAttributeSource((MockFactory) source);
    } else if (source instanceof SpringMockScenario) {
      factory = new SpringMockDiAttributes((SpringMockScenario) source);
    } else if (source instanceof SpringScenario) {
      factory = new SpringScenarioDiAttributes((SpringScenario) source);
    } else if (source instanceof SpringLiteProxyGenerator) {
      factory =
          new SpringLiteAttributeFactory(
              (SpringLiteProxyGenerator) source);
    } else if (source instanceof SpringFrameworkNxGenerator) {
      factory =
          new SpringFrameworkNxAttributeFactory(
              (SpringFrameworkNxGenerator) source);
    } else if (source instanceof SpringReactiveGenerator) {
      factory =
          new SpringReactiveAttributeFactory(
              (SpringReactiveGenerator) source);
    } else if (source instanceof SpringFrameworkGenerator) {
      factory = new DiAttributeCreator((SpringFrameworkGenerator) source);
    } else if (source instanceof KafkaProducerHandler) {
      factory = new SpringDiAttributeSource((KafkaProducerHandler) source);
    } else if (source instanceof ValidatorGenerator) {
      // These sources get a plain default resolver and ignore both the executable and the decider.
      factory = (ex, decider) -> new DefaultTypeResolver();
    } else if (source instanceof SimpleScenario) {
      factory = (ex, decider) -> new DefaultTypeResolver();
    } else {
      // Any source type not listed above fails rather than falling back to a default.
      throw new IllegalArgumentException(
          "Unknown type of scenario: " + source.describe());
    }
    // A new factory is built on every call; nothing is cached between scenarios.
    return factory.createDiAttribute(executable, mockingDecider);
  }
}
