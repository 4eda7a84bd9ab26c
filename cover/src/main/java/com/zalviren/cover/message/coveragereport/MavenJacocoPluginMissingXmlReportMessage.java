/*
 * Fatal message saying the Maven JaCoCo plugin is set up without XML output, carrying the list of
 * formats it does produce, or null when none is given.
 */
package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** Error loading JaCoCo report (requested format missing) */
public class MavenJacocoPluginMissingXmlReportMessage extends FatalCoverageReportingMessage
    implements ShouldBeRefactorable {

  public final List<String> formats;

  public MavenJacocoPluginMissingXmlReportMessage(
      @Nullable @JsonProperty("formats") List<String> formats) {
    // Null stays null because Collections.unmodifiableList rejects null; other lists are wrapped
    // in a read-only view, not a copy, so later caller changes still show through.
    if (formats == null) {
      this.formats = null;
    } else {
      this.formats = Collections.unmodifiableList(formats);
    }
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "jacoco-maven-plugin doesn't produce XML";
  }

  static BaseMessageSamples samples() {
    // The samples cover a single HTML format and an empty list.
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with no HTML format",
            new MavenJacocoPluginMissingXmlReportMessage(Collections.singletonList("HTML")))
        .addSample(
            "Sample with no formats",
            new MavenJacocoPluginMissingXmlReportMessage(Collections.emptyList()))
        .build();
  }
}
