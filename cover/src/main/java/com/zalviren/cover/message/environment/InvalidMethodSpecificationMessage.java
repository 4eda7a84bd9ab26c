/*
 * Reports method prefixes that could not be understood, together with the option or setting they
 * came from. The fallback text prints the list through its toString, and samples cover an empty
 * list and one-element lists under different option names.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class InvalidMethodSpecificationMessage extends EnvironmentMessage implements NotRefactorable {

  @AllowedString public final String optionName;
  /**
   * May be empty, as in the --dummy sample; the fallback message prints it in brackets.
   */
  public final List<String> invalidPrefixes;

  @JsonCreator
  public InvalidMethodSpecificationMessage(
      @JsonProperty("optionName") String optionName,
      @JsonProperty("invalidPrefixes") List<String> invalidPrefixes) {
    this.optionName = optionName;
    this.invalidPrefixes = invalidPrefixes;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // For optionName entry points and the single prefix com.example., this yields Invalid method
    // specification '[com.example.]' in 'entry points'; an empty list gives '[]'.
    return "Invalid method specification '"
        + invalidPrefixes
        + "' in '"
        + optionName
        + "'";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with --dummy and no prefixes",
            new InvalidMethodSpecificationMessage("--dummy", Collections.emptyList()))
        .addSample(
            "Sample with --exclude-observers and one prefix",
            new InvalidMethodSpecificationMessage(
                "--exclude-observers", Collections.singletonList("com.example.Class.method:()V")))
        .addSample(
            "Sample with entry points and one prefix",
            new InvalidMethodSpecificationMessage(
                "entry points", Collections.singletonList("com.example.")))
        .build();
  }
}
