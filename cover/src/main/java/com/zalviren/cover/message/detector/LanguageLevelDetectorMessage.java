/*
 * Progress message carrying a detected language level as a string and showing it in the fallback
 * text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class LanguageLevelDetectorMessage extends ProgressInfoMessage
    implements NotRefactorable {

  /**
   * Kept as free text such as "18" and never parsed here. It is marked with the project's
   * AllowedString annotation.
   */
  @AllowedString public final String languageLevel;

  public LanguageLevelDetectorMessage(@JsonProperty("languageLevel") String languageLevel) {
    this.languageLevel = languageLevel;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // For "18" this yields "Detected language level 18 from module".
    return "Detected language level " + languageLevel + " from module";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(new LanguageLevelDetectorMessage("18"));
  }
}
