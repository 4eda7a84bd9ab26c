package com.zalviren.tir.utils;

import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** What steps are made of. */
public final class StepUtils {

  private StepUtils() {
  }

  /** The step and every step it uses, directly or through other steps, each once. */
  public static List<Step> typesOf(final Step step) {
    final Set<Step> found = new LinkedHashSet<>();
    collect(step, found);
    return new ArrayList<>(found);
  }

  private static void collect(final Step step, final Set<Step> found) {
    if (step != null && found.add(step)) {
      for (final Step operand : step.getOperands()) {
        collect(operand, found);
      }
    }
  }
}
