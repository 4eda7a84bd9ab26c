/*
 * Progress message recording whether the detected JVM is 64-bit. The flag travels as data, while
 * the fallback text stays fixed.
 */
package com.zalviren.cover.message.detector;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JvmArchitectureDetectedMessage extends ProgressInfoMessage
    implements NotRefactorable {

  /**
   * True means a 64-bit JVM. It is not used in getFallbackMessage, so the fallback text alone
   * cannot tell the two cases apart.
   */
  public final boolean sixtyFourBit;

  public JvmArchitectureDetectedMessage(@JsonProperty("sixtyFourBit") boolean sixtyFourBit) {
    this.sixtyFourBit = sixtyFourBit;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Detected JVM architecture";
  }

  /**
   * Two samples cover both flag values, because their fallback text is identical.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
            .addSample("Sample with 64 bit", new JvmArchitectureDetectedMessage(true))
            .addSample("Sample with not 64 bit", new JvmArchitectureDetectedMessage(false))
            .build();
  }
}
