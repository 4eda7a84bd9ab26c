/*
 * A Spring scenario that passes its Spring factories and proxy up to AbstractSpringScenario and
 * supplies, as its generation hook, an ActionGenerator wired to the Spring resolver.
 * MockDiAttributeSource reads this factory's implementation type and Spring factories to build its
 * mock-backed resolver.
 */
package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.shared.proxy.spring.SpringFactories;
import com.zalviren.tir.TypeResolver;

public final class MockFactory extends AbstractSpringScenario {

  public MockFactory(
      MethodIdentifier method,
      Class<?> testedClass,
      FuzzTestSession session,
      SpringFactories springFactories,
      SpringProxy proxy) {
    // MockDiAttributeSource later reads springFactories and configuration back from this object.
    super(method, testedClass, session, springFactories, proxy);
  }

  @Override
  public final String describe() {
    return "MF";
  }

  /**
   * Each call creates a new ActionGenerator for the given components, with the Spring resolver
   * attached as its DI source.
   */
  @Override
  protected final TestSource createGenerator(
      FuzzTestComponents components, TypeResolver resolver) {
    ActionGenerator source = ActionGenerator.create(components);
    source.setDiAttribute(resolver);
    return source;
  }
}
