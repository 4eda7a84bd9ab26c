/*
 * Reports that a test could not be completed, with an optional BaseException as the reason; when
 * the reason has a message, that message is appended to the fallback text.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * A message that signals the test for a specific method could not be completed by Diffblue Cover.
 */
public class TestIncompleteMessage extends LimitationMessage implements NotRefactorable {

  /**
   * This field is not final, unlike the fields of the sibling messages, so it can be replaced
   * after construction.
   */
  @Nullable public BaseException reason;

  @JsonCreator
  public TestIncompleteMessage(@JsonProperty("reason") @Nullable BaseException reason) {
    this.reason = reason;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Both checks matter: a missing reason or a reason with no message gives an empty suffix,
    // while a message "m" appends ": m" to the fixed text.
    String causeMessage =
        (reason != null && reason.getMessage() != null) ? ": " + reason.getMessage() : "";
    return "Diffblue Cover can't complete test" + causeMessage;
  }

  static BaseMessageSamples samples() {
    // The sample with a reason wraps a SandboxingPolicyViolationMessage in a BaseException, so one
    // message is carried inside another.
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with reason",
            new TestIncompleteMessage(
                new BaseException(new SandboxingPolicyViolationMessage("aaa"))))
        .addSample("Sample with no reason", new TestIncompleteMessage(null))
        .build();
  }
}
