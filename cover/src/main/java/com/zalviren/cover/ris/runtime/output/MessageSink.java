package com.zalviren.cover.ris.runtime.output;

import com.zalviren.cover.ris.runtime.util.TextBuilder;

/**
 * Collects the text of a message part by part; subclasses name what it is collected for.
 */
public abstract class MessageSink {
  private final TextBuilder text = new TextBuilder();

  public final MessageSink append(Object part) {
    text.append(part);
    return this;
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
