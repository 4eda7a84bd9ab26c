/*
 * Adapts an analysis backend to the class analyzer interface by passing each call straight
 * through. Testability lookups go to the backend's getTestability and factory searches by pattern
 * go to its findMethods, and their results are returned unchanged.
 */
package com.zalviren.cover.generation.text;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.testability.TestabilityMessage;
import com.zalviren.cover.service.analyzer.ClassAnalyzer;

import java.util.Optional;
import java.util.Set;

public final class AnalyzerAdapter implements ClassAnalyzer {

  private final AnalysisBackend delegate;

  public AnalyzerAdapter(AnalysisBackend delegate) {
    this.delegate = delegate;
  }

  @Override
  public final Optional<TestabilityMessage> findTestabilityMessage(MethodIdentifier method) {
    return this.delegate.getTestability(method);
  }

  @Override
  public final Set<MethodIdentifier> findFactories(String pattern) {
    return this.delegate.findMethods(pattern);
  }
}
