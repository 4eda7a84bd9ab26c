package com.zalviren.cover.commons.naming;

import java.util.HashMap;
import java.util.Map;

/** Makes names that differ from each other: a base name, then the base with a number. */
public class NameGenerator {

  private final Map<String, Integer> used = new HashMap<>();

  /** The base name if not yet given out, else the base followed by the next free number. */
  public String uniqueName(final String base) {
    final int count = used.merge(base, 1, Integer::sum);
    return count == 1 ? base : base + count;
  }
}
