/*
 * Progress message listing the test framework settings that were specified explicitly. The list is
 * the JSON payload and its toString forms the fallback text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TestingFrameworkSpecifiedMessage extends ProgressInfoMessage
    implements NotRefactorable {

  public final List<TestFrameworkSetting> frameworks;

  /**
   * JsonCreator tells Jackson to rebuild the message through this constructor from the frameworks
   * property.
   */
  @JsonCreator
  public TestingFrameworkSpecifiedMessage(
      @JsonProperty("frameworks") List<TestFrameworkSetting> frameworks) {
    // Stored by reference without a copy, so later changes to the caller's list show through this
    // field.
    this.frameworks = frameworks;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // Each setting is rendered by its own toString inside square brackets, and an empty list gives
    // "Specified test frameworks: []".
    return "Specified test frameworks: " + frameworks;
  }

  /**
   * Samples cover two named settings and an empty list.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with frameworks",
            new TestingFrameworkSpecifiedMessage(
                Arrays.asList(
                    TestFrameworkSetting.JUnit4point7to12,
                    TestFrameworkSetting.JUnit4point13)))
        .addSample(
            "Sample with no frameworks",
            new TestingFrameworkSpecifiedMessage(Collections.emptyList()))
        .build();
  }
}
