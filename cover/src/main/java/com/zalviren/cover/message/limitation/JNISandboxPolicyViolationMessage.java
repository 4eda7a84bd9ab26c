/*
 * Limitation message for a use of a native library that broke the JNI sandbox policy. It keeps the
 * library string and the throwable that reported the violation.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JNISandboxPolicyViolationMessage extends LimitationMessage
  implements NotRefactorable {

  @AllowedString public final String library;

  @JsonCreator
  public JNISandboxPolicyViolationMessage(
    @JsonProperty("library") String library, @JsonProperty("cause") Throwable cause) {
    this.library = library;
    initCause(cause);
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    // Only the library appears in the fallback text, for example "JNI sandbox policy violation use
    // of library: path/to/file.dll"; the cause is not shown here.
    return "JNI sandbox policy violation use of library: " + library;
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.of(
      new JNISandboxPolicyViolationMessage("path/to/file.dll", new IllegalStateException()));
  }
}
