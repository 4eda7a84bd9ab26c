package com.zalviren.cover.commons.reflect;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/** Operations on sets of classes. */
public final class ClassSets {

  private ClassSets() {}

  /**
   * Drops every class that is a subclass of another class in the set, so that the rest covers the
   * same classes: {IOException, FileNotFoundException} gives {IOException}. The order is kept.
   */
  public static Set<Class<?>> reduce(Collection<Class<?>> classes) {
    Set<Class<?>> reduced = new LinkedHashSet<>();
    for (Class<?> candidate : classes) {
      if (classes.stream()
          .noneMatch(other -> other != candidate && other.isAssignableFrom(candidate))) {
        reduced.add(candidate);
      }
    }
    return reduced;
  }
}
