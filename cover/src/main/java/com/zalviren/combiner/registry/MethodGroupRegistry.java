/*
 * One shared registry instance, created when the class is initialized and reached through
 * getInstance. It holds a map keyed by method group that keeps insertion order, and its string
 * form prints that map.
 */
package com.zalviren.combiner.registry;

import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.cover.logging.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/** Singleton holding a map of method groups. */
public class MethodGroupRegistry {

  /**
   * LinkedHashMap, so iteration and toString follow insertion order.
   */
  private final Map<MethodGroup, Object> methodGroupMap = new LinkedHashMap<>();

  private static final MethodGroupRegistry INSTANCE;

  static {
    LoggerFactory.getLogger(MethodGroupRegistry.class);
    // Created once during class initialization.
    INSTANCE = new MethodGroupRegistry();
  }

  public static MethodGroupRegistry getInstance() {
    return INSTANCE;
  }

  /**
   * Private, so getInstance gives the only instance.
   */
  private MethodGroupRegistry() {}

  @Override
  public String toString() {
    return new StringJoiner(", ", MethodGroupRegistry.class.getSimpleName() + "[", "]")
        .add("methodGroupMap=" + methodGroupMap)
        .toString();
  }
}
