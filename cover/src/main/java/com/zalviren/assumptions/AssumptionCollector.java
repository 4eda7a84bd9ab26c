package com.zalviren.assumptions;

import com.zalviren.tir.ast.stmt.visit.ArrangeStep;
import com.zalviren.tir.model.MethodInfo;

import java.util.Collections;
import java.util.List;

/**
 * Collects what a stubbed call assumes before it is made: the steps its case is arranged with. A
 * call is stubbed by its method (a MethodInfo), which holds no recorded steps, so there is nothing
 * to collect and the case's writer fills the call's parameters itself.
 */
public final class AssumptionCollector {

  private AssumptionCollector() {
  }

  /** The arrange steps of a stubbed call of the method: none, whatever the method. */
  public static List<ArrangeStep> collect(final MethodInfo call) {
    return Collections.emptyList();
  }
}
