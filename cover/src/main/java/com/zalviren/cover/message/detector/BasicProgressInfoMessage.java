/*
 * Progress message carrying one free-form line of progress text, which its fallback text returns
 * unchanged.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class BasicProgressInfoMessage extends ProgressInfoMessage implements NotRefactorable {
  @AllowedString public final String progressInfo;

  public BasicProgressInfoMessage(@JsonProperty("progressInfo") String progressInfo) {
    this.progressInfo = progressInfo;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Returns the stored text as is, with no prefix; the sample yields foo, and a null
    // progressInfo would yield null.
    return progressInfo;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new BasicProgressInfoMessage("foo"));
  }
}
