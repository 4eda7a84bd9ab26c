/*
 * Carries a single string check value from a health check and is marked NotRefactorable; the value
 * enters through the constructor, which Jackson can call with the JSON key checkValue, and is read
 * back through getCheckValue.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Non-actionable message emitted to report a health check value */
public class HealthCheckValueMessage extends EnvironmentMessage implements NotRefactorable {

  @AllowedString private final String checkValue;

  public HealthCheckValueMessage(@JsonProperty("checkValue") String checkValue) {
    this.checkValue = checkValue;
  }

  @JsonIgnore
  public String getCheckValue() {
    return checkValue;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "";
  }

  /**
   * Supplies one fixed instance as the sample set for this message type.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new HealthCheckValueMessage("value 1"));
  }
}
