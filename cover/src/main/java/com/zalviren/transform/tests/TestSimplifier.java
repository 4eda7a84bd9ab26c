package com.zalviren.transform.tests;

import com.zalviren.tir.TestCase;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Simplifies a test by dropping the steps that neither the act, the assertions nor the steps
 * they use need.
 */
public final class TestSimplifier {
  private static final TestSimplifier INSTANCE = new TestSimplifier();

  private TestSimplifier() {
  }

  public static TestSimplifier getInstance() {
    return INSTANCE;
  }

  /** A copy of the test with only the steps that its act and assertions need, in test order. */
  public TestCase simplify(final TestCase test) {
    final Set<Step> needed = Collections.newSetFromMap(new IdentityHashMap<>());
    final Deque<Step> pending = new ArrayDeque<>(test.getImportantSteps());
    while (!pending.isEmpty()) {
      final Step next = pending.pop();
      if (next != null && needed.add(next)) {
        pending.addAll(next.getOperands());
      }
    }
    return test.copyWith(
        test.getStatements().stream().filter(needed::contains).collect(Collectors.toList()));
  }
}
