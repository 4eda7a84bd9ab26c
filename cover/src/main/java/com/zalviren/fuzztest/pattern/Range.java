/*
 * Pattern node for a character range whose bounds are read by reflection from the fields
 * "val$lower" and "val$upper". It renders a single character taken from the range, then the rest
 * of the chain.
 */
package com.zalviren.fuzztest.pattern;

import java.lang.reflect.Field;

final class Range extends PatternNode {

  private int lower;
  private int upper;

  public static PatternNode createNode(Object pnRange) {
    Range thiz = new Range();
    thiz.next = readNext(pnRange);
    try {
      Field fLower = anonymousNodeClass.getDeclaredField("val$lower");
      fLower.setAccessible(true);
      Field fUpper = anonymousNodeClass.getDeclaredField("val$upper");
      fUpper.setAccessible(true);
      thiz.lower = ((Integer) fLower.get(pnRange)).intValue();
      thiz.upper = ((Integer) fUpper.get(pnRange)).intValue();
    } catch (NoSuchFieldException | IllegalAccessException | ClassCastException nsfe) {
      throw new IllegalStateException(new StringBuilder()
          .append(reflectionErrorMessage)
          .append(" ")
          .append(nsfe).toString(), nsfe);
    }
    return thiz;
  }

  @Override
  protected final void render(StringBuilder sb) {
    // Emits the midpoint rounded down: for the range a-z, bounds 97 and 122 give 219 / 2 = 109,
    // which is 'm'.
    sb.appendCodePoint((this.lower + this.upper) / 2);
    if (this.next != null) {
      this.next.render(sb);
    }
  }

  @Override
  public final String toString() {
    return new StringBuilder("[")
        .appendCodePoint(this.lower)
        .append('-')
        .appendCodePoint(this.upper)
        .append("] -> ")
        .append(this.next)
        .toString();
  }
}
