/*
 * Progress message listing the class names detected for static mocking. The list is the JSON
 * payload and is shown through its toString in the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MockStaticClassNamesDetectedMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final List<String> classNames;

  public MockStaticClassNamesDetectedMessage(
      @JsonProperty("classNames") List<String> classNames) {
    // Stored by reference, not copied, so changes the caller makes to the list are visible through
    // this message.
    this.classNames = classNames;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // An empty list renders as "Class names for static mocking detected: []", and a populated one
    // as its elements in square brackets.
    return "Class names for static mocking detected: " + classNames;
  }

  /**
   * Samples pair a non-empty list with an empty list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with named classes",
            new MockStaticClassNamesDetectedMessage(Arrays.asList("foo, bar")))
        .addSample(
            "Sample with no named classes",
            new MockStaticClassNamesDetectedMessage(Collections.emptyList()))
        .build();
  }
}
