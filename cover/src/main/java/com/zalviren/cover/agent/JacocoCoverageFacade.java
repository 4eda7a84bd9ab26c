package com.zalviren.cover.agent;

/**
 * A class is looked up by its id, name and probe count together.
 */
public interface JacocoCoverageFacade {

  /** Returns the probe array for the given class id, class name and probe count. */
  boolean[] getProbes(long classId, String name, int probeCount);
}
