/*
 * Progress message naming the selected test validation state plus an optional suffix, which are
 * joined directly in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TestValidationSelectedMessage extends ProgressInfoMessage
    implements NotRefactorable {

  @AllowedString public final String state;
  @AllowedString public final String testSuffix;

  /**
   * This constructor is bound to JSON through state alone and sets testSuffix to empty, so the
   * text shows only the state.
   */
  public TestValidationSelectedMessage(@JsonProperty("state") String state) {
    this.state = state;
    this.testSuffix = "";
  }

  /**
   * No separator is added between state and suffix, so the caller must include any spacing in
   * testSuffix.
   */
  public TestValidationSelectedMessage(String state, String testSuffix) {
    this.state = state;
    this.testSuffix = testSuffix;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // With state "success" and an empty suffix this yields "Selected test validation: success".
    return "Selected test validation: " + state + testSuffix;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new TestValidationSelectedMessage("success"));
  }
}
