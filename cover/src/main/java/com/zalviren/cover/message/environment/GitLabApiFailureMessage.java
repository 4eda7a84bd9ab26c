/*
 * Turns a Throwable raised while calling the GitLab API into an environment message that offers no
 * refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Reports a failure when using the GitLab API. */
public class GitLabApiFailureMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * JsonCreator marks this constructor as the one Jackson uses, reading the throwable from the
   * "cause" key.
   */
  @JsonCreator
  public GitLabApiFailureMessage(@JsonProperty("cause") Throwable t) {
    this.initCause(t);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Appends whatever the inherited getCauseMessage returns for the recorded cause.
    return "Failed to communicate with GitLab: " + this.getCauseMessage();
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new GitLabApiFailureMessage(new RuntimeException("403 Forbidden")));
  }

}
