package com.zalviren.cover.ris.runtime.util;

/**
 * Collects text for log lines and descriptions; the agent code appends through this class only.
 */
public final class TextBuilder {
  private final StringBuilder text;

  public TextBuilder() {
    this(16);
  }

  public TextBuilder(int capacity) {
    this.text = new StringBuilder(capacity);
  }

  public final TextBuilder append(char c) {
    text.append(c);
    return this;
  }

  public final TextBuilder append(int i) {
    text.append(i);
    return this;
  }

  public final TextBuilder append(long l) {
    text.append(l);
    return this;
  }

  public final TextBuilder append(Object o) {
    text.append(o);
    return this;
  }

  public final int length() {
    return text.length();
  }

  @Override
  public final String toString() {
    return text.toString();
  }
}
