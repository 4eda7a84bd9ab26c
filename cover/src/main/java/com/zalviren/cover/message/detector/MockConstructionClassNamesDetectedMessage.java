/*
 * Progress message listing the class names detected for construction mocking. The list is the JSON
 * payload, and its toString forms the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MockConstructionClassNamesDetectedMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final List<String> classNames;

  public MockConstructionClassNamesDetectedMessage(
      @JsonProperty("classNames") List<String> classNames) {
    // The caller's list is stored by reference, not copied, so later changes to that list show up
    // in this message.
    this.classNames = classNames;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // List toString renders ["foo", "bar"] as [foo, bar] and an empty list as []. The empty case
    // gives "Class names for construction mocking detected: []".
    return "Class names for construction mocking detected: " + classNames;
  }

  /**
   * Samples cover a populated list and an empty list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with named classes",
            new MockConstructionClassNamesDetectedMessage(Arrays.asList("foo", "bar")))
        .addSample(
            "Sample with no named classes",
            new MockConstructionClassNamesDetectedMessage(Collections.emptyList()))
        .build();
  }
}
