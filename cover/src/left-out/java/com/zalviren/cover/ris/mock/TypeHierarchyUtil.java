package com.zalviren.cover.ris.mock;

import com.zalviren.cover.commons.stream.StreamCollectors;
import com.zalviren.cover.ris.trace.ClassValue;
import com.zalviren.cover.ris.trace.SpringModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Keeps only "top" types - that is, types which have no ancestor
 * which is also in the set of candidates.
 */
public final class TypeHierarchyUtil {

  private TypeHierarchyUtil() {

  }

  /**
   * Remove types which have some ancestor in the list.
   *
   * @param classes Set of classes to pick top classes from.
   * @param model the model supplying the ancestors of each type
   * @return a set of top classes
   */
  public static Set removeAncestors(
          final LinkedHashSet classes,
          final SpringModel model) {
    // Works on a copy, so the caller's set is not modified. The set is expected to hold class
    // names.
    Set<String> remaining = new LinkedHashSet<>(classes);
    int previousSize;
    // Repeats until a pass removes nothing. For {A, B} where the ancestors of B include A, the
    // first pass removes A, and the second removes nothing and stops.
    do {
      previousSize = remaining.size();
      remaining.removeAll(remaining
              .stream()
              .flatMap(i -> model
                      .getAncestors(i)
                      .stream())
              .collect(StreamCollectors.toSet()));
    } while (previousSize != remaining.size());
    return remaining;
  }

  /**
   * Remove values whose type is an ancestor of another value's type,
   * until no more can be removed.
   *
   * @param set the values to filter
   * @param model the model supplying the ancestors of each type
   * @return the remaining values
   */
  public static Collection removeSupertypes(
      final Set set,
      final SpringModel model) {
    // Starts from the values in the set's iteration order.
    List<ClassValue> filtered = new ArrayList<ClassValue>(set);
    int previousSize;
    do {
      previousSize = filtered.size();

      // Ancestors are looked up by each value's b, and values whose b is among them are dropped.
      Set supers = (Set) filtered
          .stream()
          .flatMap(i -> model
              .getAncestors(i.b)
              .stream())
          .collect(StreamCollectors.toSet());

      filtered = filtered
          .stream()
          .filter(i -> !supers.contains(i.b))
          .collect(Collectors.toList());
    } while (previousSize != filtered.size());
    return filtered;
  }
}
