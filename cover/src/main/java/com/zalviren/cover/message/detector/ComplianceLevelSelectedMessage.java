/*
 * Progress message recording the Java compliance level chosen for the run, the version string the
 * user asked for if any, and two flags for a rejected request and an unsupported level. The
 * constructor takes its four values in a different order from the field declarations, and Jackson
 * matches them by property name. Only selected appears in the fallback text, while the request and
 * both flags travel only in the fields.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.system.ComplianceLevel;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Compliance level in use. Unless specified on the command line this indicates whichever level
 * was detected while also indicating if:
 *
 * <ul>
 *   <li>Requested compliance level wasn't valid
 *   <li>Detected compliance level isn't supported
 * </ul>
 */
public class ComplianceLevelSelectedMessage extends ProgressInfoMessage
    implements NotRefactorable {

  /**
   * The only sample with this true pairs it with the requested text nonsense and selected JDK11.
   */
  public final boolean invalid;
  /**
   * The only sample with this true has requested 9 and selected JDK11, so selected need not match
   * the request.
   */
  public final boolean notSupported;
  public final ComplianceLevel selected;
  /**
   * Null when nothing was requested, as in the JDK8 sample; otherwise holds the raw text, such as
   * 17.0.1 alongside selected JDK17.
   */
  @AllowedString public @Nullable final String requested;

  /**
   * Argument order is selected, requested, invalid, notSupported; the two booleans sit side by
   * side, so swapping them at a call site still compiles.
   */
  public ComplianceLevelSelectedMessage(
      @JsonProperty("selected") ComplianceLevel selected,
      @JsonProperty("requested") @Nullable String requested,
      @JsonProperty("invalid") boolean invalid,
      @JsonProperty("notSupported") boolean notSupported) {
    // Plain assignments with no checks: invalid and notSupported may both be true, and neither
    // flag is tied to requested being null.
    this.invalid = invalid;
    this.notSupported = notSupported;
    this.selected = selected;
    this.requested = requested;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Concatenates selected, so the text depends on ComplianceLevel's toString; requested and both
    // flags are left out.
    return "Selected Java language compliance level: " + selected;
  }

  static BaseMessageSamples samples() {
    // The first five samples exercise the request and flag cases; the rest vary only selected,
    // with requested null and both flags false.
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with JDK17 and valid request",
            new ComplianceLevelSelectedMessage(ComplianceLevel.JDK17, "17.0.1", false, false))
        .addSample(
            "Sample with JDK8",
            new ComplianceLevelSelectedMessage(ComplianceLevel.JDK8, null, false, false))
        .addSample(
            "Sample with JDK11 and nonsense invalid request",
            new ComplianceLevelSelectedMessage(ComplianceLevel.JDK11, "nonsense", true, false))
        .addSample(
            "Sample with JDK11 and not supported",
            new ComplianceLevelSelectedMessage(ComplianceLevel.JDK11, "9", false, true))
        .addSample(
            "Sample with JDK21 and valid request",
            new ComplianceLevelSelectedMessage(ComplianceLevel.JDK21, "21.0.1", false, false))
        // Add any unsupported compliance levels, simulated for a fuller set of samples
        .addSample("Sample with JDK3 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK3, null, false, false))
        .addSample("Sample with JDK4 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK4, null, false, false))
        .addSample("Sample with JDK5 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK5, null, false, false))
        .addSample("Sample with JDK6 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK6, null, false, false))
        .addSample("Sample with JDK7 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK7, null, false, false))
        .addSample("Sample with JDK9 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK9, null, false, false))
        .addSample("Sample with JDK10 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK10, null, false, false))
        .addSample("Sample with JDK12 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK12, null, false, false))
        .addSample("Sample with JDK13 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK13, null, false, false))
        .addSample("Sample with JDK14 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK14, null, false, false))
        .addSample("Sample with JDK15 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK15, null, false, false))
        .addSample("Sample with JDK16 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK16, null, false, false))
        .addSample("Sample with JDK18 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK18, null, false, false))
        .addSample("Sample with JDK19 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK19, null, false, false))
        .addSample("Sample with JDK20 (unsupported)", new ComplianceLevelSelectedMessage(ComplianceLevel.JDK20, null, false, false))
        .build();
  }
}
