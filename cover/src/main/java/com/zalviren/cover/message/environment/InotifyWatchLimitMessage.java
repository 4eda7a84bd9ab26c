/*
 * Reports that the inotify watch limit is too low, keeping the triggering Throwable as the cause
 * and giving fixed fallback text with advice for the IDE plugin.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.IOException;

public class InotifyWatchLimitMessage extends EnvironmentMessage implements NotRefactorable {
  public InotifyWatchLimitMessage(@JsonProperty("cause") Throwable cause) {
    // The cause passed in, including one read from the JSON key cause, is attached through
    // initCause rather than stored in a field.
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "The current inotify(7) watch limit is too low. "
        + "If you are using the Cover IntelliJ plugin, consider restarting your IDE.";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new InotifyWatchLimitMessage(new IOException()));
  }
}
