/*
 * Limitation message for a failure to create a Mockito static mock. It names the class as a string
 * and keeps the underlying cause.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.zalviren.fuzztest.shared.proxy.mockito.MockStaticException;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MockitoStaticMockingMessage extends LimitationMessage
  implements NotRefactorable {
  @AllowedString public final String className;

  /**
   * Builds the message from explicit values; the sample uses this form.
   */
  public MockitoStaticMockingMessage(
    @JsonProperty("className") String className,
    @JsonProperty("cause") Throwable cause) {
    this.className = className;
    initCause(cause);
  }

  /**
   * Copies the class name from the exception and records that exception's own cause, rather than
   * the exception itself, as this message's cause.
   */
  public MockitoStaticMockingMessage(MockStaticException e) {
    this.className = e.getClassName();
    initCause(e.getCause());
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Error while creating a static mock for class: " + className;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
      new MockitoStaticMockingMessage("java.lang.Thread", new RuntimeException("Cause msg")));
  }
}
