/*
 * Holds a list of methods, the message they share, and a mutable priority that defaults to 0.
 */
package com.zalviren.cover.report;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessage;

import java.util.List;

/**
 * Group of methods that share a report message.
 */
public final class MessageGroup {
  private final List<MethodIdentifier> methods;
  private final BaseMessage message;
  /**
   * Stays 0 until setPriority is called; the constructor does not set it.
   */
  private int priority;

  public MessageGroup(List<MethodIdentifier> methods, BaseMessage message) {
    // The list is stored by reference, so later changes to it show up through getMethods.
    this.methods = methods;
    this.message = message;
  }

  public final List<MethodIdentifier> getMethods() {
    return methods;
  }

  public final BaseMessage getMessage() {
    return message;
  }

  public final int getPriority() {
    return priority;
  }

  public final void setPriority(int priority) {
    this.priority = priority;
  }
}
