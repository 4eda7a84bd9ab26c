/*
 * Reports that two named command-line options were given together, holding both option strings as
 * public final fields that Jackson fills from the keys option1 and option2.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class IncompatibleOptionsMessage extends EnvironmentMessage implements NotRefactorable {
  @AllowedString public final String option1;
  @AllowedString public final String option2;

  public IncompatibleOptionsMessage(
      @JsonProperty("option1") String option1, @JsonProperty("option2") String option2) {
    this.option1 = option1;
    this.option2 = option2;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // The fallback text is fixed and does not include option1 or option2.
    return "Incompatible options";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new IncompatibleOptionsMessage("--class-name-template", "--coverage-reports"));
  }
}
