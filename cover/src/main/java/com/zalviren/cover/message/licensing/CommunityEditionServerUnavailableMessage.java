/*
 * License message for a failed GET request for a community edition license, holding an optional
 * cause and a fixed fallback text that does not mention that cause.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class CommunityEditionServerUnavailableMessage extends LicenseMessage
    implements NotRefactorable {
  /**
   * The cause may be null; samples() builds one instance with a RuntimeException cause and one
   * with none.
   */
  public CommunityEditionServerUnavailableMessage(@JsonProperty("cause") @Nullable Throwable cause) {
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "GET request for a CE license has failed";
  }

  static BaseMessageSamples samples() {

    return BaseMessageSamples.builder()
        .addSample(
            "Sample with cause",
            new CommunityEditionServerUnavailableMessage(new RuntimeException("dummy value")))
        .addSample("Sample with no cause", new CommunityEditionServerUnavailableMessage(null))
        .build();
  }
}
