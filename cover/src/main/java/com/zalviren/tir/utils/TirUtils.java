package com.zalviren.tir.utils;

import com.zalviren.tir.TestBody;
import com.zalviren.tir.nodes.base.TirNode;
import com.zalviren.tir.steps.model.Step;

import java.util.List;

/** Edits of the body of a test. */
public final class TirUtils {

  private TirUtils() {
  }

  /**
   * Puts the new step in place of the old one: in the body, at the old step's place, and in every
   * step of the body that used the old step.
   */
  public static void replaceReferences(final TestBody body, final TirNode old,
      final TirNode replacement) {
    final List<Step> statements = body.getStatements();
    final int index = statements.indexOf(old);
    if (index >= 0) {
      statements.set(index, (Step) replacement);
    }
    for (final Step step : statements) {
      step.replaceOperand((Step) old, (Step) replacement);
    }
  }
}
