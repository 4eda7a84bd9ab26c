package com.zalviren.cover.mocking;

import com.zalviren.advice.MockingDecision;
import com.zalviren.cover.mocking.policy.MockingDecisionSource;
import com.zalviren.tir.mocking.MockingDecider;

/** Adapts {@link MockingDecisionSource} output to fit the requirements of cover-tir */
public final class MockingDecisionAdapter implements MockingDecider {
  private final MockingDecisionSource delegate;

  /**
   * The decisions come from the given source.
   */
  public MockingDecisionAdapter(MockingDecisionSource config) {
    this.delegate = config;
  }

  @Override
  public boolean shouldMock(Class<?> aClass, boolean b) {
    final MockingDecision decision = delegate.getMockingDecision(aClass);
    // Required and recommended mocks are always taken; an allowed one only when asked for.
    return decision == MockingDecision.MOCKING_REQUIRED
        || decision == MockingDecision.MOCKING_RECOMMENDED
        || decision == MockingDecision.MOCKING_ALLOWED && b;
  }

  @Override
  public boolean mustMock(Class<?> aClass) {
    return delegate.getMockingDecision(aClass) == MockingDecision.MOCKING_REQUIRED;
  }
}
