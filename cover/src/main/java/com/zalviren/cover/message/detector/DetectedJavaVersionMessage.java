/*
 * Progress message holding the detected Java version and appending its string form to the fallback
 * text.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Version of Java in use */
public class DetectedJavaVersionMessage extends ProgressInfoMessage implements NotRefactorable {

  // Version detected
  public final JavaVersion version;

  public DetectedJavaVersionMessage(@JsonProperty("version") JavaVersion version) {
    this.version = version;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Detected Java version " + this.version;
  }

  static BaseMessageSamples samples() {
    // The sample feeds the underscore form 1.8.0_265 to JavaVersion.parseString; the fallback text
    // shows whatever that JavaVersion's toString yields.
    return BaseMessageSamples.of(
        new DetectedJavaVersionMessage(JavaVersion.parseString("1.8.0_265")));
  }
}
