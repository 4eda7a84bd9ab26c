package com.zalviren.cover.di.spring;

import com.zalviren.tir.mocking.MockingDecider;
import com.zalviren.tir.model.types.jvm.TirMethod;

import java.util.List;
import java.util.function.Predicate;

/** Which types a Spring test context provides as mock beans. */
public final class MockPredicates {

  private MockPredicates() {
  }

  /**
   * The types whose class name starts with one of the mock prefixes and with none of the kept
   * prefixes.
   */
  public static Predicate<TirMethod> fromPrefixes(
      final List<String> keptPrefixes, final List<String> mockPrefixes) {
    return type -> {
      String name = type.declaredClass().getName();
      return mockPrefixes.stream().anyMatch(name::startsWith)
          && keptPrefixes.stream().noneMatch(name::startsWith);
    };
  }

  /** The types the decider mocks in a test that is no integration test. */
  public static Predicate<TirMethod> fromRules(final MockingDecider decider) {
    return type -> decider.shouldMock(type.declaredClass(), false);
  }
}
