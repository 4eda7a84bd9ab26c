/*
 * Reports that credentials were supplied for a coverage-report upload where none were expected. It
 * records whether those credentials came from environment variables.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Credentials are not allowed. */
public class CredentialsNotExpectedMessage extends EnvironmentMessage implements NotRefactorable {

  /**
   * Private, unlike the public fields in the other messages, and read through the getter. The
   * constructor binds it from the JSON property credsFromEnvVariables.
   */
  private final boolean credentialsFromEnvironmentVariables;

  public CredentialsNotExpectedMessage(
      @JsonProperty("credsFromEnvVariables") boolean credentialsFromEnvironmentVariables) {
    this.credentialsFromEnvironmentVariables = credentialsFromEnvironmentVariables;
  }

  public boolean isCredentialsFromEnvironmentVariables() {
    return credentialsFromEnvironmentVariables;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // The fallback text is the same whichever source supplied the credentials.
    return "Authentication stopped while uploading coverage reports. A password or username was supplied, which was not expected.";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new CredentialsNotExpectedMessage(false));
  }
}
