/*
 * Stands for the reflected final node of a pattern and renders nothing, so the text ends here,
 * although its next link is still read and wrapped.
 */
package com.zalviren.fuzztest.pattern;

final class EndNode extends PatternNode {

  public static PatternNode createNode(Object input) {
    EndNode endOfLine = new EndNode();
    endOfLine.next = PatternNode.readNext(input);
    return endOfLine;
  }

  @Override
  protected final void render(StringBuilder builder) {
    // no more characters, discard
  }

  @Override
  public final String toString() {
    return "$";
  }
}
