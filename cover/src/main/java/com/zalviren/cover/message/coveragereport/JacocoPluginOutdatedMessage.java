/*
 * Fatal message for an outdated JaCoCo plugin, holding the detected version as a parsed Semver and
 * the recommended version as plain text. Neither version is put into the fixed fallback text.
 */
package com.zalviren.cover.message.coveragereport;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

/** JaCoCo plugin version is outdated */
public class JacocoPluginOutdatedMessage extends FatalCoverageReportingMessage
    implements ShouldBeRefactorable {

  public final Semver version;
  @AllowedString public final String recommendedVersion;

  public JacocoPluginOutdatedMessage(
      @JsonProperty("version") Semver version,
      @JsonProperty("recommendedVersion") String recommendedVersion) {
    this.version = version;
    this.recommendedVersion = recommendedVersion;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "JaCoCo plugin version outdated";
  }

  static BaseMessageSamples samples() {
    // The sample builds version 0.1.1 in Semver's LOOSE mode and recommends 0.8.7;
    // recommendedVersion is never parsed, so any text is accepted.
    return BaseMessageSamples.of(
        new JacocoPluginOutdatedMessage(
            new Semver("0.1.1", Semver.SemverType.LOOSE), "0.8.7"));
  }
}
