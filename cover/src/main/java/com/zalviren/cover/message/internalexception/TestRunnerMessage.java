/*
 * Reports a failed test run as an internal message whose cause is the failure; its fallback text
 * is a fixed prefix followed by the inherited getCauseNameAndMessage output.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.lang.reflect.InvocationTargetException;

public class TestRunnerMessage extends InternalMessage implements NotRefactorable {

  public TestRunnerMessage(@JsonProperty("cause") Throwable cause) {
    initCause(cause);
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Test runner failed: " + getCauseNameAndMessage();
  }

  static BaseMessageSamples samples() {

    Exception cause = null;
    // The sample is returned from inside the catch, so its cause is always the thrown
    // InvocationTargetException wrapping a plain Exception.
    try {
      throw new InvocationTargetException(new Exception("A test target exception."));
    } catch (Exception e) {
      cause = e;
      return BaseMessageSamples.of(new TestRunnerMessage(cause));
    }
  }
}
