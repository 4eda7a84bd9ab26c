/*
 * Wraps a reflected quantifier node, reading its repeated atom and its cmin and cmax bounds
 * through one reader that serves both plain and group quantifiers. render repeats the atom a
 * bounded number of times and then continues with the next node.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.Field;

final class CurlyNode extends PatternNode {

  private PatternNode atom;
  private int minCount;
  private int maxCount;

  /**
   * If a field is missing, inaccessible or of the wrong type, the node keeps whatever was read
   * before the failure, and the counts default to zero.
   */
  private static PatternNode isInstanceOf(Class clazz, Object input) {
    CurlyNode curly = new CurlyNode();
    curly.next = PatternNode.readNext(input);
    try {
      Field f = clazz.getDeclaredField("atom");
      f.setAccessible(true);
      Field min = clazz.getDeclaredField("cmin");
      min.setAccessible(true);
      Field max = clazz.getDeclaredField("cmax");
      max.setAccessible(true);
      curly.atom = wrap(f.get(input));
      curly.minCount = (int) min.get(input);
      curly.maxCount = (int) max.get(input);
    } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
      // the message is built but not logged
      new StringBuilder().append(reflectionErrorMessage).append(" ").append(e);
    }
    return curly;
  }

  public static PatternNode createNode(Object input) {
    return isInstanceOf(curlyClass, input);
  }

  public static PatternNode ofGroupCurly(Object input) {
    return isInstanceOf(groupCurlyClass, input);
  }

  @Override
  protected final void render(StringBuilder builder) {
    // Renders two more repetitions than the minimum, capped by the maximum: cmin 1 with cmax 5
    // gives 3 copies, cmin 2 with cmax 3 gives 3, and cmin 0 with cmax 1 gives 1.
    int repeat = Math.min(minCount + 2, maxCount);
    for (int i = 0; i < repeat; i++) {
      atom.render(builder);
    }
    if (next != null) {
      next.render(builder);
    }
  }

  @Override
  public final String toString() {
    return String.format("(%s){%d-%d}%s", atom, minCount, maxCount, next);
  }
}
