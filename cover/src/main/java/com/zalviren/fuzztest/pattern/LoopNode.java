/*
 * Wraps a reflected loop node whose body is rendered repeatedly through a counter stack.
 * renderLoop pushes the repeat count, min(cmin + 2, cmax), and enters render. render pops the
 * count, renders the body while the count is positive, and continues with next once it reaches
 * zero.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.Field;
import java.util.Stack;

final class LoopNode extends PatternNode {

  private PatternNode body;
  private int minCount;
  private int maxCount;

  private static LoopNode isInstanceOf(Class clazz, Object input) {
    LoopNode loop = new LoopNode();
    loop.next = PatternNode.readNext(input);
    // The node is registered in nodeCache before its body is wrapped, so a body chain that leads
    // back to this input gets this instance from wrap instead of recursing without end.
    nodeCache.put(input, loop);
    try {
      Field f = clazz.getDeclaredField("body");
      f.setAccessible(true);
      Field min = clazz.getDeclaredField("cmin");
      min.setAccessible(true);
      Field max = clazz.getDeclaredField("cmax");
      max.setAccessible(true);
      loop.body = wrap(f.get(input));
      loop.minCount = (int) min.get(input);
      loop.maxCount = (int) max.get(input);
    } catch (NoSuchFieldException | IllegalAccessException | ClassCastException e) {
      // the message is built but not logged
      new StringBuilder().append(reflectionErrorMessage).append(" ").append(e);
    }
    return loop;
  }

  public static LoopNode createNode(Object input) {
    return isInstanceOf(loopClass, input);
  }

  /**
   * Holds one counter per active renderLoop call; render consumes the top entry, so render must
   * not be entered before renderLoop has pushed one.
   */
  private Stack<Integer> counters = new Stack<>();

  protected final void renderLoop(StringBuilder builder) {
    counters.push(Math.min(minCount + 2, maxCount));
    this.render(builder);
  }

  @Override
  protected final void render(StringBuilder builder) {
    // Pops the count and, while it is positive, pushes the decremented value back before rendering
    // the body. A count of 3 therefore lets three calls render the body, and the fourth goes to
    // next.
    int count = counters.pop();
    if (count > 0) {
      counters.push(count - 1);
      body.render(builder);
    } else {
      if (next != null) {
        next.render(builder);
      }
    }
  }

  @Override
  public final String toString() {
    return String.format("(%s){%d-%d}%s", "body", minCount, maxCount, next);
  }
}
