/*
 * Reports a JSON parsing failure as one description string, into which an optional auxiliary
 * message is folded at construction, with an optional Throwable attached as the cause.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class JsonParseErrorMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * Not final because the constructor may extend it after the first assignment.
   */
  @AllowedString public String description;

  public JsonParseErrorMessage(
      @JsonProperty("description") String description,
      @JsonProperty("auxMessage") @Nullable String auxMessage,
      @JsonProperty("cause") @Nullable Throwable cause) {
    initCause(cause);
    this.description = description;
    // Both null and empty auxMessage leave the description as given; otherwise Unexpected key with
    // keyname becomes Unexpected key: keyname, and the fallback reads Failed to parse JSON:
    // Unexpected key: keyname.
    if (auxMessage != null && !auxMessage.isEmpty()) {
      this.description = this.description + ": " + auxMessage;
    }
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Failed to parse JSON: " + description;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with aux message and cause",
            new JsonParseErrorMessage("Unexpected key", "keyname", new NullPointerException()))
        .addSample(
            "Sample with aux message but no cause",
            new JsonParseErrorMessage("Unexpected key", "keyname", null))
        .addSample(
            "Sample with no aux message or cause",
            new JsonParseErrorMessage("Unexpected key", null, null))
        .build();
  }
}
