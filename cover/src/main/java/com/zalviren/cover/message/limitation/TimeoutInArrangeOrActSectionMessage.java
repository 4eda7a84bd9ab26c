/*
 * Reports that building the arrange or act part of a test went past a timeout, which is kept as a
 * string and inserted into the fallback text as is.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Message to say that creating the arrange/act section of a test took longer than the given
 * timeout.
 */
public class TimeoutInArrangeOrActSectionMessage extends LimitationMessage
    implements NotRefactorable {

  @AllowedString public final String timeout;

  @JsonCreator
  public TimeoutInArrangeOrActSectionMessage(@JsonProperty("timeout") String timeout) {
    this.timeout = timeout;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // The string is not parsed or converted, so the sample value "2000" gives "...took more than
    // 2000 seconds."
    return String.format(
        "Creating the arrange/act section of your test took more than %s seconds.", timeout);
  }

  static BaseMessageSamples samples() {
    String timeout = "2000";

    return BaseMessageSamples.of(new TimeoutInArrangeOrActSectionMessage(timeout));
  }
}
