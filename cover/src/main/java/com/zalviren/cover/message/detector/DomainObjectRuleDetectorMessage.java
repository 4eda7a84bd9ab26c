/*
 * Progress message telling how many custom input rules were loaded and from which file.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.Path;
import java.nio.file.Paths;

public class DomainObjectRuleDetectorMessage extends ProgressInfoMessage implements
    NotRefactorable {

  /**
   * A boxed Integer, so null is possible and would print as null in the fallback text.
   */
  public final Integer count;
  public final Path file;

  public DomainObjectRuleDetectorMessage(
      @JsonProperty("count") Integer count, @JsonProperty("file") Path file) {
    this.count = count;
    this.file = file;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // For the sample this reads Loaded 42 custom input rule(s) from, followed by the absolute form
    // of path/to/file.
    return "Loaded " + this.count + " custom input rule(s) from " + this.file;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new DomainObjectRuleDetectorMessage(42, Paths.get("path/to/file").toAbsolutePath()));
  }
}
