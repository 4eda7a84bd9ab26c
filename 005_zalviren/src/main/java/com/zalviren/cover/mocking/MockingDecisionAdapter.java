package com.zalviren.cover.mocking;

import com.zalviren.cover.mocking.config.MockingConfig;
import com.zalviren.cover.mocking.config.MockingDecisionSource;
import com.zalviren.tir.mocking.MockingDecider;

/** Adapts {@link MockingDecisionSource} output to fit the requirements of cover-tir */
public final class MockingDecisionAdapter implements MockingDecider {
  private final MockingDecisionSource delegate;

  /**
   * The config is used only through its MockingDecisionSource view.
   */
  public MockingDecisionAdapter(MockingConfig config) {
    this.delegate = config;
  }

  @Override
  public boolean shouldMock(Class<?> aClass, boolean b) {
    return delegate.getMockingDecision(aClass).shouldMock(b);
  }

  public boolean mustMock(Class<?> aClass) {
    return delegate.getMockingDecision(aClass).mustMock();
  }
}
