package com.zalviren.tir.utils;

import com.zalviren.tir.TirSpec;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** Which steps of a test use which. */
public final class StepDependencies {

  private StepDependencies() {
  }

  /**
   * Records, for every step, the steps it uses and the steps that use it.
   *
   * @param steps the steps of a test, in order
   * @param uses filled with the operands of each step
   * @param usedBy filled with the users of each step
   */
  public static void collect(final List<Step> steps, final Map<Step, Set<Step>> uses,
      final Map<Step, Set<Step>> usedBy) {
    for (final Step step : steps) {
      uses.computeIfAbsent(step, key -> new LinkedHashSet<>());
      usedBy.computeIfAbsent(step, key -> new LinkedHashSet<>());
      for (final Step operand : step.getOperands()) {
        if (operand != null) {
          uses.get(step).add(operand);
          usedBy.computeIfAbsent(operand, key -> new LinkedHashSet<>()).add(step);
        }
      }
    }
  }

  /** The steps of the test that the step uses, directly or through other steps, in test order. */
  public static List<Step> collect(final Step step, final TirSpec spec) {
    final Set<Step> needed = Collections.newSetFromMap(new IdentityHashMap<>());
    final Deque<Step> pending = new ArrayDeque<>(step.getOperands());
    while (!pending.isEmpty()) {
      final Step next = pending.pop();
      if (next != null && needed.add(next)) {
        pending.addAll(next.getOperands());
      }
    }
    return spec.getSteps().stream().filter(needed::contains).collect(Collectors.toList());
  }
}
