/*
 * Abstract base that makes each progress message supply its own fallback text, kept out of JSON.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class ProgressInfoMessage extends BaseMessage {
  @JsonIgnore
  @Override
  public abstract String getFallbackMessage();
}
