/*
 * Records why a sandbox policy was violated, as a free-text reason that Jackson fills from the
 * sandboxViolationReason key and that the fallback text appends after a fixed prefix.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** An informational message to signal that the sandbox policy has been violated. */
public class SandboxingPolicyViolationMessage extends LimitationMessage implements NotRefactorable {

  @AllowedString public final String sandboxViolationReason;

  @JsonCreator
  public SandboxingPolicyViolationMessage(
      @JsonProperty("sandboxViolationReason") String sandboxViolationReason) {
    this.sandboxViolationReason = sandboxViolationReason;
  }

  @JsonIgnore
  @Override
  public String getFallbackMessage() {
    // There is no null check, so a null reason is joined as the text "null", giving "Sandboxing
    // policy violation. Reason: null".
    return "Sandboxing policy violation. Reason: " + sandboxViolationReason;
  }

  static BaseMessageSamples samples() {
    String reason = "Some sandboxing reason";
    return BaseMessageSamples.of(new SandboxingPolicyViolationMessage(reason));
  }
}
