/*
 * Stands for a reflected any-character node and renders a fixed character in its place before
 * continuing with next.
 */
package com.zalviren.fuzztest.pattern;

final class DotNode extends PatternNode {

  /**
   * The character rendered for every dot; it is static, so all instances share it.
   */
  private static char marker = 'x';

  public static PatternNode createNode(Object input) {
    DotNode dot = new DotNode();
    dot.next = PatternNode.readNext(input);
    return dot;
  }

  @Override
  protected final void render(StringBuilder builder) {
    builder.append(marker);
    if (next != null) {
      next.render(builder);
    }
  }

  @Override
  public final String toString() {
    return new StringBuilder(".").append(next).toString();
  }
}
