package com.zalviren.cover.logging;

import java.util.Map;
import java.util.Optional;

import org.slf4j.MDC;

/** A class that allows tracking the product phase at a given moment in time. */
public class PhaseTracker {

  private static final String PHASE_KEY = "phase";

  public static void setPhase(Phase phase) {
    // The MDC is per thread, so other threads do not see this phase.
    MDC.put(PHASE_KEY, phase.label);
  }

  public static Optional<Phase> getPhase() {
    // Empty when no MDC map exists or the stored label matches no Phase.
    Map<String, String> mdcContext = MDC.getCopyOfContextMap();
    if (mdcContext != null) {
      if (mdcContext.containsKey(PHASE_KEY)) {
        Phase phase = Phase.getPhaseByLabel(mdcContext.get(PHASE_KEY));
        if (phase != null) {
          return Optional.of(phase);
        }
      }
    }
    return Optional.empty();
  }
}
