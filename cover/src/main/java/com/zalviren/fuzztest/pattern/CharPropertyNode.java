/*
 * Wraps a reflected character-class node so that rendering emits one character the class accepts.
 * The predicate method is found either on a stored predicate object or, as a fallback, on the node
 * itself, and CharPredicateSearch does the search. When neither lookup succeeds, predicate stays
 * null and only the next chain is rendered.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

final class CharPropertyNode extends PatternNode {
  private CharPredicateSearch predicate;

  public static PatternNode createNode(Object input) {
    CharPropertyNode charProperty = new CharPropertyNode();
    charProperty.next = PatternNode.readNext(input);

    try {
      Field f = charPropertyClass.getDeclaredField("predicate");
      f.setAccessible(true);
      Object predicate = f.get(input);
      Method method = charPredicateClass.getDeclaredMethod("is", int.class);
      charProperty.predicate = new CharPredicateSearch(predicate, method);
    } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {

      // Fallback used when the predicate field or its is method is absent: the node object itself
      // is searched through its isSatisfiedBy method. The warning is logged only when this also
      // fails, and it reports the first exception.
      try {
        Method getIs = charPropertyClass.getDeclaredMethod("isSatisfiedBy", int.class);
        charProperty.predicate = new CharPredicateSearch(input, getIs);
      } catch (NoSuchMethodException ignored) {
        logger.warn(reflectionErrorMessage + " " + e);
      }
    }
    return charProperty;
  }

  /**
   * Same as the primary path of createNode, but it reads the field from the greedy node class and
   * has no isSatisfiedBy fallback.
   */
  public static PatternNode ofGreedy(Object input) {
    CharPropertyNode greedy = new CharPropertyNode();
    greedy.next = PatternNode.readNext(input);
    try {
      Field f = charPropertyGreedyClass.getDeclaredField("predicate");
      f.setAccessible(true);
      Object predicate = f.get(input);
      Method method = charPredicateClass.getDeclaredMethod("is", int.class);
      greedy.predicate = new CharPredicateSearch(predicate, method);
    } catch (NoSuchMethodException | NoSuchFieldException | IllegalAccessException e) {
      logger.warn(reflectionErrorMessage + " " + e);
    }
    return greedy;
  }

  @Override
  protected final void render(StringBuilder builder) {
    if (predicate != null) {
      // If no accepted code point is found, nothing is appended for this node and rendering
      // continues with next.
      predicate.findMatch().ifPresent(builder::appendCodePoint);
    }
    if (next != null) {
      next.render(builder);
    }
  }

  @Override
  public final String toString() {
    if (predicate == null) {
      return "uninitialized predicate";
    }
    // toString also runs the search, and a found value is then cached for render.
    return String.format("predicate{%s} -> %s ", predicate.findMatch(), next);
  }
}
