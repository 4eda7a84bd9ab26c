package com.zalviren.fuzztest.generator.reactive.web;

import com.zalviren.cover.di.spring.SpringTestAttribute;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.generator.reactive.ReactiveTypeFactory;
import com.zalviren.tir.TestCase;

/**
 * Plain stand-in for the rewriting of component tests into reactive controller tests (a
 * WebTestClient exchange with the endpoint, as the left-out {@code WebfluxTestBuilder} writes
 * it): it keeps the Spring test attribute and each test as they are, so the generator keeps the
 * component tests that replay.
 */
public final class ReactiveTestTransformer {

  public ReactiveTestTransformer(final SpringTestAttribute attribute, final Endpoint endpoint,
      final ReactiveTypeFactory types, final SpringProxy proxy) {
  }

  /** The attribute, unchanged. */
  public static SpringTestAttribute adaptAttribute(
      final SpringTestAttribute attribute, final ReactiveTypeFactory types) {
    return attribute;
  }

  /** The test, unchanged. */
  public TestCase toControllerTest(final TestCase test) {
    return test;
  }
}
