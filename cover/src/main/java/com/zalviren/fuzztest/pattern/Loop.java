/*
 * Pattern node that wraps the source node's "loop" field in a LoopNode; rendering emits the loop's
 * own output through renderLoop and then continues along the chain.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.Field;

final class Loop extends PatternNode {

  private LoopNode loop;

  public static PatternNode createNode(Object pnLoop) {
    Loop thiz = new Loop();
    thiz.next = readNext(pnLoop);
    try {
      Field theLoop = prologClass.getDeclaredField("loop");
      theLoop.setAccessible(true);
      thiz.loop = LoopNode.createNode(theLoop.get(pnLoop));
    } catch (NoSuchFieldException | IllegalAccessException | ClassCastException nsfe) {
      throw new IllegalStateException(
          new StringBuilder().append(reflectionErrorMessage).append(" ").append(nsfe).toString(), nsfe);
    }
    return thiz;
  }

  @Override
  protected final void render(StringBuilder sb) {
    this.loop.renderLoop(sb);
    if (this.next != null) {
      this.next.render(sb);
    }
  }

  @Override
  public final String toString() {
    // No separator is placed between the loop and the next node, and a null next prints as "null".
    return String.format("%s%s", this.loop, this.next);
  }
}
