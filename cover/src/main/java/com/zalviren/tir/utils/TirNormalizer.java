package com.zalviren.tir.utils;

import com.zalviren.tir.TirSpec;
import com.zalviren.tir.steps.model.Step;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Brings a test into normal form: every step once, and every step after the steps it uses, as
 * {@link TirSpec#validate()} requires. Steps keep their order where that allows.
 */
public final class TirNormalizer {

  /** How to normalize; the defaults are the only form there is. */
  public static final class Options {
  }

  private TirNormalizer() {
  }

  /** The test in normal form, with its own list of steps that the caller may change. */
  public static TirSpec normalize(final TirSpec spec, final Options options) {
    return spec.withSteps(inOperandOrder(spec.getSteps()));
  }

  /** The steps, each once, every one after the steps it uses; in their order where that allows. */
  public static List<Step> inOperandOrder(final List<Step> steps) {
    final Set<Step> ordered = new LinkedHashSet<>();
    final Set<Step> visiting = new LinkedHashSet<>();
    for (final Step step : steps) {
      place(step, ordered, visiting);
    }
    return new ArrayList<>(ordered);
  }

  private static void place(final Step step, final Set<Step> ordered, final Set<Step> visiting) {
    if (ordered.contains(step) || !visiting.add(step)) {
      // Placed already, or a cycle, which validation reports.
      return;
    }
    final List<Step> operands = step.getOperands();
    for (final Step operand : operands) {
      if (operand != null) {
        place(operand, ordered, visiting);
      }
    }
    visiting.remove(step);
    ordered.add(step);
  }
}
