/*
 * Base for limitation messages. It exposes the cause's stack trace as its own and leaves the
 * fallback text to each subclass.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class LimitationMessage extends BaseMessage {
  /**
   * @return the stack trace of the cause
   */
  @JsonIgnore
  public StackTraceElement[] getStackTrace() {
    return getCauseStackTrace();
  }

  @Override
  @JsonIgnore
  public abstract String getFallbackMessage();
}
