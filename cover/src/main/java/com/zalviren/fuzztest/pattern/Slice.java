/*
 * Pattern node for a fixed run of characters, copied from an int array field "buffer" on either of
 * two source node classes, reached through createNode or createFromOther. createFromField holds
 * the shared steps, and rendering appends every code point in order, then the rest of the chain.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.Field;
import java.util.Arrays;

final class Slice extends PatternNode {

  private int[] codePoints;

  private static Slice createFromField(Object pnSlicy, Field fCodePoints) {
    Slice thiz = new Slice();
    thiz.next = readNext(pnSlicy);
    fCodePoints.setAccessible(true);
    try {
      int[] codeSlice = (int[]) fCodePoints.get(pnSlicy);
      // The array is copied, so the node does not share the source node's buffer.
      thiz.codePoints = Arrays.copyOf(codeSlice, codeSlice.length);
    } catch (IllegalAccessException | ClassCastException iace) {
      new StringBuilder()
          .append(reflectionErrorMessage)
          .append(" ")
          .append(iace);
    }
    return thiz;
  }

  public static PatternNode createNode(Object pnSlice) {
    try {
      Field fBuffer = sliceNodeClass.getDeclaredField("buffer");
      return createFromField(pnSlice, fBuffer);
    } catch (NoSuchFieldException nsfe) {
      new StringBuilder()
          .append(reflectionErrorMessage)
          .append(" ")
          .append(nsfe.toString());
    }
    // Reached only when the field lookup fails; the caller then receives null rather than a node.
    return null;
  }

  public static PatternNode createFromOther(Object obj) {
    try {
      Field fBuffer = bnmClass.getDeclaredField("buffer");
      return createFromField(obj, fBuffer);
    } catch (NoSuchFieldException nsfe) {
      new StringBuilder()
          .append(reflectionErrorMessage)
          .append(" ")
          .append(nsfe.toString());
    }
    return null;
  }

  @Override
  protected final void render(StringBuilder sb) {
    // codePoints stays null when reading the field failed, and such a node renders only its
    // successors.
    if (this.codePoints != null) {
      Arrays.stream(this.codePoints).forEach(sb::appendCodePoint);
    }
    if (this.next != null) {
      this.next.render(sb);
    }
  }

  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder("slice(");
    if (this.codePoints != null) {
      Arrays.stream(this.codePoints).forEach(sb::appendCodePoint);
    }
    sb.append(") -> ");
    if (this.next != null) {
      this.next.render(sb);
    }
    return sb.toString();
  }
}
