/*
 * Limitation message reporting that an instance could not be built through a given constructing
 * method because it threw. The throwable is attached as the cause and appears in the fallback text
 * when present. The method may be null. samples() covers three cases: a method whose cause has a
 * message, a method whose cause has none, and no method at all.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

public class ArrangeThrowsMessage extends LimitationMessage
  implements ShouldBeRefactorableRequiresRefinement {

  @Nullable public final MethodIdentifier constructingMethod;

  @JsonCreator
  public ArrangeThrowsMessage(
    @JsonProperty("constructingMethod") @Nullable MethodIdentifier constructingMethod,
    @JsonProperty("cause") Throwable cause) {
    this.constructingMethod = constructingMethod;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // String concatenation prints a null method as the word null, giving "Could not create an
    // instance of class using null".
    String message = "Could not create an instance of class using " + constructingMethod;
    // The exception sentence is added only when getSerializableCause returns a value, so a message
    // with no cause ends after the method.
    if (getSerializableCause() != null) {
      message +=
        ". An exception has been thrown: "
          + getSerializableCause().getCauseNameAndMessage();
    }

    return message;
  }

  static BaseMessageSamples samples() throws NoSuchMethodException {
    MethodIdentifier constructingMethod =
      MethodIdentifier.of(System.class.getMethod("gc"));
    return BaseMessageSamples.builder()
      .addSample(
        "Sample with method and cause with message",
        new ArrangeThrowsMessage(
          constructingMethod,
          new NullPointerException("Test message")))
      .addSample(
        "Sample with method and cause with no message",
        new ArrangeThrowsMessage(constructingMethod, new NullPointerException()))
      .addSample(
        "Sample with no method and cause with no message",
        new ArrangeThrowsMessage(null, new NullPointerException()))
      .build();
  }
}
