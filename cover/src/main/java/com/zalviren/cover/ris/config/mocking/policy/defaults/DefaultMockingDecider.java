package com.zalviren.cover.ris.config.mocking.policy.defaults;

import com.zalviren.tir.mocking.MockingDecider;

/**
 * The mocking decisions used when none are given: every class may be mocked and none must be, so
 * a class is mocked only when a mock is asked for (as {@code MockingDecisionAdapter} decides for a
 * class whose mocking is allowed).
 */
public final class DefaultMockingDecider implements MockingDecider {

  @Override
  public boolean shouldMock(final Class<?> cls, final boolean asked) {
    return asked;
  }

  @Override
  public boolean mustMock(final Class<?> cls) {
    return false;
  }
}
