/*
 * Finds one code point that a reflected character predicate accepts by invoking its method
 * reflectively. It tries the fixed candidate characters first, then every int from 0 upward. A
 * found result is cached, so later calls skip the search.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.OptionalInt;

final class CharPredicateSearch {
  private Method method;
  private Object target;

  // Characters tried before the exhaustive search.
  private static final char[] candidates = "Ul9 ;".toCharArray();

  /**
   * setAccessible is called once here, so each later invoke on the non-public predicate method
   * needs no further access change.
   */
  CharPredicateSearch(Object predicate, Method method) {
    method.setAccessible(true);
    this.method = method;
    this.target = predicate;
  }

  private Integer cachedResult = null;

  /**
   * The int argument is boxed to Integer, which matches the int parameter the method was looked up
   * with; chars from candidates widen to their code values.
   */
  private boolean invokePredicate(int character)
      throws IllegalAccessException, InvocationTargetException {
    return (Boolean) method.invoke(target, character);
  }

  public final OptionalInt findMatch() {
    if (cachedResult != null) {
      return OptionalInt.of(cachedResult);
    }
    OptionalInt result = searchMatch();
    // Only a found value is cached; an empty result is not, so a predicate that accepts nothing is
    // searched again on every call.
    result.ifPresent(res -> cachedResult = res);

    return result;
  }

  private OptionalInt searchMatch() {
    try {
      for (char character : candidates) {
        if (invokePredicate(character)) {
          return OptionalInt.of(character);
        }
      }
      // The bound excludes Integer.MAX_VALUE itself, so the scan covers 0 through
      // Integer.MAX_VALUE minus one, with one reflective invoke per value.
      int bigX = Integer.MAX_VALUE;
      // exhaustive search over the int values until the predicate accepts one
      for (int x = 0; x < bigX; x++) {
        if (invokePredicate(x)) {
          return OptionalInt.of(x);
        }
      }
    } catch (IllegalAccessException | InvocationTargetException e) {
      // the message is built but not logged
      new StringBuilder().append(PatternNode.reflectionErrorMessage).append(" ").append(e);
    }
    return OptionalInt.empty();
  }
}
