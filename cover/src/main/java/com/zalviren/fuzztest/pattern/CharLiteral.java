/*
 * Pattern node for one literal character, copied by reflection from the int field "c" of the
 * source node and rendered as that code point followed by the rest of the chain.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.Field;

final class CharLiteral extends PatternNode {

  private int codePoint;

  public static PatternNode createNode(Object pnCharLiteral) {
    CharLiteral thiz = new CharLiteral();
    thiz.next = readNext(pnCharLiteral);
    try {
      Field fC = singleClass.getDeclaredField("c");
      fC.setAccessible(true);
      thiz.codePoint = ((Integer) fC.get(pnCharLiteral)).intValue();
    } catch (NoSuchFieldException | IllegalAccessException | ClassCastException nsfe) {
      // Reflection failures, including a field value that is not an Integer, become
      // IllegalStateException with the original exception as cause.
      throw new IllegalStateException(new StringBuilder()
          .append(reflectionErrorMessage)
          .append(" ")
          .append(nsfe)
          .toString(), nsfe);
    }
    return thiz;
  }

  @Override
  protected final void render(StringBuilder sb) {
    sb.appendCodePoint(this.codePoint);
    if (this.next != null) {
      this.next.render(sb);
    }
  }

  @Override
  public final String toString() {
    return new StringBuilder("'")
        .appendCodePoint(this.codePoint)
        .append('\'')
        .append(" -> ")
        .append(this.next)
        .toString();
  }
}
