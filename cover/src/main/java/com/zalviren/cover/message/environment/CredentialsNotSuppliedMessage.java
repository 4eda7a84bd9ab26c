/*
 * Reports that a coverage-report upload stopped because no username or password was supplied. The
 * message has no fields.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;

/** Credentials not provided. */
public class CredentialsNotSuppliedMessage extends EnvironmentMessage implements NotRefactorable {

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // The two literals join into one sentence, with a single space at the seam.
    return "Authentication stopped while uploading coverage"
        + " reports because password or username were not supplied";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new CredentialsNotSuppliedMessage());
  }
}
