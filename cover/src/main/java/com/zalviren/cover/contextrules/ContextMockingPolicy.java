/*
 * Forbids mocking any class that ContextClasses recognises as a work class or a context class, and
 * allows mocking of everything else; the work check runs first, but both lead to the same
 * decision.
 */
package com.zalviren.cover.contextrules;

import com.zalviren.advice.MockingDecision;
import com.zalviren.cover.mocking.policy.MockingDecisionSource;

/** Mocking policy that forbids mocking work classes and context classes */
public final class ContextMockingPolicy implements MockingDecisionSource {

  @Override
  public final MockingDecision getMockingDecision(Class<?> toBeMocked) {
    if (ContextClasses.isWorkClass(toBeMocked)) {
      return MockingDecision.MOCKING_FORBIDDEN;
    }

    if (ContextClasses.isContextClass(toBeMocked)) {
      return MockingDecision.MOCKING_FORBIDDEN;
    }

    return MockingDecision.MOCKING_ALLOWED;
  }
}
