package com.zalviren.fuzztest.generator.reactive;

import com.zalviren.cover.di.spring.SpringTestAttribute;
import com.zalviren.cover.spring.SpringProxy;
import com.zalviren.fuzztest.generator.ActionGenerator;
import com.zalviren.fuzztest.generator.CallSite;
import com.zalviren.fuzztest.generator.TestSource;
import com.zalviren.fuzztest.generator.reactive.web.Endpoint;
import com.zalviren.tir.TestCase;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain stand-in for the source of reactive controller tests of an endpoint (WebTestClient
 * exchanges, as the left-out {@code WebfluxTestBuilder} writes them): it finds none, so the
 * scenario's fallback plan has no tests.
 */
public final class ReactiveControllerSource implements TestSource {

  public ReactiveControllerSource(final ActionGenerator actions, final SpringTestAttribute attribute,
      final Endpoint endpoint, final ReactiveTypeFactory types, final SpringProxy proxy) {
  }

  @Override
  public List<TestCase> generate(final CallSite goal, final int n) {
    return new ArrayList<>();
  }
}
