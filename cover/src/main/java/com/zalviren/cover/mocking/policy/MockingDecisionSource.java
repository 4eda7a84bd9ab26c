package com.zalviren.cover.mocking.policy;

import com.zalviren.advice.MockingDecision;

/**
 * Decides, class by class, whether the tests may, should or must not mock it.
 */
public interface MockingDecisionSource {

  MockingDecision getMockingDecision(Class<?> toBeMocked);
}
