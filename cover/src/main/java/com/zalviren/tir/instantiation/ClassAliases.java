package com.zalviren.tir.instantiation;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Concrete JDK classes that stand in for generic collection interfaces when a subclass is
 * instantiated. Each alias declares the same type parameters, in the same order.
 */
final class ClassAliases {

  private static final Map<String, String> ALIASES = new HashMap<>();

  static {
    ALIASES.put("java.lang.Iterable", "java.util.ArrayList");
    ALIASES.put("java.util.Collection", "java.util.ArrayList");
    ALIASES.put("java.util.List", "java.util.ArrayList");
    ALIASES.put("java.util.Set", "java.util.HashSet");
    ALIASES.put("java.util.SortedSet", "java.util.TreeSet");
    ALIASES.put("java.util.NavigableSet", "java.util.TreeSet");
    ALIASES.put("java.util.Queue", "java.util.ArrayDeque");
    ALIASES.put("java.util.Deque", "java.util.ArrayDeque");
    ALIASES.put("java.util.Map", "java.util.HashMap");
    ALIASES.put("java.util.SortedMap", "java.util.TreeMap");
    ALIASES.put("java.util.NavigableMap", "java.util.TreeMap");
    ALIASES.put("java.util.concurrent.ConcurrentMap", "java.util.concurrent.ConcurrentHashMap");
  }

  private ClassAliases() {
  }

  /** The name of the class that stands in for the named class, if there is one. */
  static Optional<String> alias(final String className) {
    return Optional.ofNullable(ALIASES.get(className));
  }
}
