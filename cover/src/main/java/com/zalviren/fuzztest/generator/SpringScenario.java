package com.zalviren.fuzztest.generator;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.sandbox.execution.CallsUserCodeUnprotected;
import com.zalviren.fuzztest.engine.FuzzTestComponents;
import com.zalviren.fuzztest.engine.FuzzTestEngine;
import com.zalviren.fuzztest.mockmvc.request.ControllerCallInfo;
import com.zalviren.fuzztest.mockmvc.request.MockMvcRequestBuilder;
import com.zalviren.fuzztest.session.FuzzTestSession;
import com.zalviren.fuzztest.spring.replay.MockMvcAssertionBuilder;
import com.zalviren.tir.TypeResolver;
import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.ExecutableInvocation;

import java.util.Collections;

import javax.annotation.Nullable;

/**
 * The scenario of a Spring MVC controller method: each test performs a MockMvc request on the
 * controller's endpoint, and the engine fuzzes the request's path variables, parameters, headers
 * and cookies.
 */
public class SpringScenario extends AbstractSpringScenario {

  /** Whether the controller's collaborators are the context's beans rather than mocks. */
  final boolean integration;

  /** Whether the controller belongs to a Spring Boot application. */
  final boolean springBoot;

  /** The request builder and the endpoint of the method, set when the engine is created. */
  private MockMvcRequestBuilder requests;

  private ControllerCallInfo endpoint;

  public SpringScenario(
      final MethodIdentifier method,
      @Nullable final Class<?> testedClass,
      final FuzzTestSession session,
      final boolean integration,
      final boolean springBoot) {
    super(
        method,
        testedClass,
        session,
        session.getSpringProxy().getSpringFactories(),
        session.getSpringProxy());
    this.integration = integration;
    this.springBoot = springBoot;
  }

  @Override
  @CallsUserCodeUnprotected
  FuzzTestComponents createTarget(
      final ExecutableInvocation invocation,
      final TypeResolver resolver,
      final MockingDecider rules) {
    final FuzzTestEngine engine =
        buildFuzzTarget(invocation)
            .setMockingDecider(rules)
            .setCreateMocks(!flagged && !integration)
            .setSpringProxy(proxy)
            .build();
    // The endpoint's mapping and the first values of its arguments; the engine fuzzes them from
    // there.
    requests = MockMvcRequestBuilder.create(proxy, context.getUserClassLoader());
    endpoint =
        requests.resolveMethodArguments(
            invocation,
            configuration.getPerMethodTimeouts().getSoftTimeout().toMillis(),
            observerIndex,
            engine.getResultMatcherSettings(),
            0);
    return engine.createSubject(endpoint);
  }

  @Override
  protected TestSource createGenerator(
      final FuzzTestComponents components, final TypeResolver resolver) {
    return (site, count) ->
        Collections.singletonList(
            requests.buildRequest(
                site.getCall(), resolver, endpoint, typeFactory, components.getResultMatcherSettings(), 0));
  }

  /** The test asserts on the response of its request: its status, content, view and cookies. */
  @Override
  protected AssertionAdder createTestHelper() {
    return MockMvcAssertionBuilder.create(context);
  }

  @Override
  public String describe() {
    return springBoot ? "SBC" : "SFC";
  }
}
