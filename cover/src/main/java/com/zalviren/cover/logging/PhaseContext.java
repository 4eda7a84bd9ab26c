package com.zalviren.cover.logging;

import java.util.Map;
import java.util.Optional;

import org.slf4j.MDC;

/**
 * Facility for accessing and mutating the logging phase through slf4j's MDC feature.
 * <p>
 * Any thread-local nature of the MDC is inherited by this.
 */
public final class PhaseContext {

  public static void setPhase(Phase phase) {
    // The label is stored rather than the name, and getPhase maps it back. A null phase throws
    // NullPointerException.
    MDC.put("phase", phase.label);
  }

  /**
   * Gets the phase on the current thread.
   */
  public static Optional<Phase> getPhase() {
    Map<String, String> mappings = MDC.getCopyOfContextMap();
    if (mappings != null && mappings.containsKey("phase")) {
      // An MDC value that matches no label yields an empty result.
      Phase phase = Phase.getPhaseByLabel(mappings.get("phase"));
      if (phase != null) {
        return Optional.of(phase);
      }
    }
    return Optional.empty();
  }
}
