/*
 * Common base for the licensing messages, redeclaring getFallbackMessage as abstract and kept out
 * of JSON with @JsonIgnore.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonIgnore;

public abstract class LicenseMessage extends BaseMessage {

  @JsonIgnore
  @Override
  public abstract String getFallbackMessage();
}
