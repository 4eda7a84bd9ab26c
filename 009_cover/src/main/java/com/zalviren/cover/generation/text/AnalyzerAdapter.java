package com.zalviren.cover.generation.text;

import com.zalviren.backend.AnalysisBackend;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.analyzer.AnalysisListener;

import java.util.Optional;
import java.util.Set;

/**
 * Lets the analyzer service query the backend for testability and method search; every call is
 * forwarded unchanged.
 */
public final class AnalyzerAdapter implements AnalysisListener {

  private final AnalysisBackend delegate;

  public AnalyzerAdapter(AnalysisBackend delegate) {
    this.delegate = delegate;
  }

  @Override
  public final Optional<TestabilityMessage> getTestability(MethodIdentifier method) {
    return this.delegate.getTestability(method);
  }

  @Override
  public final Set<MethodIdentifier> findMethods(String pattern) {
    return this.delegate.findMethods(pattern);
  }
}
