package com.zalviren.util;

import java.util.List;
import java.util.Objects;

/**
 * Equality of tests by their statements: the fuzzer treats two tests with equal statements, in the
 * same order, as the same test.
 */
public final class EqualityHelper {

  private EqualityHelper() {}

  /** Whether the lists have equal elements in the same order. */
  public static boolean equal(final List<?> first, final List<?> second) {
    return first.size() == second.size() && first.equals(second);
  }

  /**
   * A hash of the list consistent with {@link #equal}, cheap on long lists: it takes the size and
   * at most the first {@code prefix} elements.
   */
  public static int hash(final List<?> statements, final int prefix) {
    int hash = statements.size();
    for (int i = 0; i < Math.min(prefix, statements.size()); i++) {
      hash = 31 * hash + Objects.hashCode(statements.get(i));
    }
    return hash;
  }

  /** Whether the list has an element equal to the given one. */
  public static boolean containsEqual(final List<?> statements, final Object statement) {
    return statements.stream().anyMatch(element -> Objects.equals(element, statement));
  }
}
