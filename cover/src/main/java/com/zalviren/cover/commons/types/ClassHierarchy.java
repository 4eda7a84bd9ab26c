package com.zalviren.cover.commons.types;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/** The supertypes of a class. */
public final class ClassHierarchy {

  private ClassHierarchy() {
  }

  /**
   * The class, then its superclasses and interfaces, each once, nearest first; {@code Object} is
   * not included.
   */
  public static Stream<Class<?>> allTypes(final Class<?> type) {
    final Set<Class<?>> result = new LinkedHashSet<>();
    final Deque<Class<?>> pending = new ArrayDeque<>();
    pending.add(type);
    while (!pending.isEmpty()) {
      final Class<?> next = pending.poll();
      if (next == Object.class || !result.add(next)) {
        continue;
      }
      if (next.getSuperclass() != null) {
        pending.add(next.getSuperclass());
      }
      for (final Class<?> implemented : next.getInterfaces()) {
        pending.add(implemented);
      }
    }
    return result.stream();
  }
}
