package com.zalviren.indexer.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Names that tell of a method that does more than read a property. */
public final class NameHeuristics {

  private static final Set<String> EXCLUDED = new HashSet<>(Arrays.asList(
      "add", "append", "apply", "build", "call", "clear", "close", "compute", "copy", "create",
      "delete", "execute", "flush", "init", "initialize", "insert", "invoke", "load", "next",
      "open", "parse", "pop", "process", "push", "put", "remove", "reset", "run", "save",
      "send", "set", "start", "stop", "update", "write"));

  private NameHeuristics() {}

  /** Whether the lower-case name is such a verb. */
  public static boolean isExcludedName(String name) {
    return EXCLUDED.contains(name);
  }
}
