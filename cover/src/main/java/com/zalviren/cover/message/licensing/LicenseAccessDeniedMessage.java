/*
 * License message for denied write access, holding the underlying cause and the path involved; the
 * fallback text is fixed and names neither, so both exist only as data on the message.
 */
package com.zalviren.cover.message.licensing;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.nio.file.AccessDeniedException;

public class LicenseAccessDeniedMessage extends LicenseMessage implements NotRefactorable {
  @AllowedString public final String path;

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    return "Access denied. Write permission required.";
  }

  /**
   * The cause is passed on before path is stored; the sample pairs an AccessDeniedException with a
   * relative path.
   */
  public LicenseAccessDeniedMessage(
      @JsonProperty("cause") Throwable cause, @JsonProperty("path") String path) {
    initCause(cause);
    this.path = path;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
        new LicenseAccessDeniedMessage(new AccessDeniedException("access denied"), "some/path"));
  }
}
