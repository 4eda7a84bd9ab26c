package com.zalviren.seed;

import com.zalviren.tir.ast.stmt.visit.ArrangeStep;
import com.zalviren.tir.model.MethodInfo;

import java.util.Collections;
import java.util.List;

/**
 * The seed steps that a generated call of a method is arranged with, besides the seed value its
 * case is built from. A method alone carries no steps (steps are written by a test writer, which
 * fills the call's parameters itself), so the call is arranged with none.
 */
public final class SeedValues {

  private SeedValues() {
  }

  /** The seed steps of a call of the method: none, whatever the method. */
  public static List<ArrangeStep> forMethod(final MethodInfo method) {
    return Collections.emptyList();
  }
}
