/*
 * Reports a custom validation command that failed. It keeps the command text and attaches the
 * failure as its cause, so the fallback text can name both. The samples show both a real cause and
 * a null one.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Error with a command for custom validation. It tells the user which command failed and why.
 */
public class CustomValidationCommandMessage extends EnvironmentMessage implements NotRefactorable {

  @AllowedString public final String command;

  /**
   * Unlike the build messages, this calls initCause even when the cause is null.
   */
  public CustomValidationCommandMessage(
      @JsonProperty("command") String command, @Nullable @JsonProperty("cause") Throwable cause) {
    this.command = command;
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // For the first sample this reads "mvn-dummy-command did not complete due to ", followed by
    // what getCauseNameAndMessage returns for the IOException.
    return command + " did not complete due to " + getCauseNameAndMessage();
  }

  static BaseMessageSamples samples() {

    return BaseMessageSamples.builder()
        .addSample(
            "Sample with cause",
            new CustomValidationCommandMessage(
                "mvn-dummy-command", new IOException("dummy-exception")))
        .addSample(
            "Sample with no cause", new CustomValidationCommandMessage("mvn-dummy-command", null))
        .build();
  }
}
