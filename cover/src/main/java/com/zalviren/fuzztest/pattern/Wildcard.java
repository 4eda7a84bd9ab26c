/*
 * Pattern node for a wildcard that contributes no characters when rendered and passes straight to
 * the next node; toString shows it as ".*".
 */
package com.zalviren.fuzztest.pattern;

final class Wildcard extends PatternNode {

  public static PatternNode createNode(Object pnWildcard) {
    Wildcard thiz = new Wildcard();
    thiz.next = readNext(pnWildcard);
    return thiz;
  }

  @Override
  protected final void render(StringBuilder sb) {
    if (this.next != null) {
      this.next.render(sb);
    }
  }

  @Override
  public final String toString() {
    return new StringBuilder(".*").append(this.next).toString();
  }
}
