/*
 * Wraps a failure to reach the analysis service. The underlying exception is carried as the
 * message's cause, so whoever reads the message can see why the connection failed.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Couldn't connect to the analysis service.
 */
public class AnalysisServiceConnectionMessage extends EnvironmentMessage
    implements NotRefactorable {

  /**
   * Jackson builds instances from the "cause" JSON property. The cause is stored through the
   * inherited initCause rather than in a field, so it is read back with getCause.
   */
  @JsonCreator
  public AnalysisServiceConnectionMessage(@JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Unable to connect to analysis service";
  }

  static BaseMessageSamples samples() {

    // The sample uses a placeholder runtime exception as its cause.
    return BaseMessageSamples.of(
        new AnalysisServiceConnectionMessage(new RuntimeException("dummy exception")));
  }
}
