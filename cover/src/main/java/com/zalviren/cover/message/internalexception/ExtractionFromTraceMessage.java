/*
 * Reports a failure to extract objects from a recorded execution trace. It holds the index of the
 * invocation involved and an optional cause. The fallback message appends the cause's name and
 * message only when that text is available.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/** Message for exceptions that occur when extracting objects from the execution trace log. */
public class ExtractionFromTraceMessage extends InternalMessage implements NotRefactorable {
    /**
     * Index of the invocation being extracted; it is printed verbatim in the fallback message.
     */
    public final int invocationIndex;

    public ExtractionFromTraceMessage(
        @JsonProperty("invocationIndex") int invocationIndex,
        @JsonProperty("cause") @Nullable Throwable cause) {
        this.invocationIndex = invocationIndex;
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // getCauseNameAndMessage is checked for null before the separator is added. For index
        // 783473 with no cause, this gives "Failed to extract inputs from recorded execution
        // trace: invocationIndex=783473" with no trailing comma.
        return "Failed to extract inputs from recorded execution trace: invocationIndex="
            + invocationIndex
            + (getCauseNameAndMessage() != null ? ", " + getCauseNameAndMessage() : "");
    }

    static BaseMessageSamples samples() {
        // One sample carries a NullPointerException cause and the other carries none, covering
        // both branches of the fallback message.
        return BaseMessageSamples.builder()
                .addSample("Sample with cause",
                    new ExtractionFromTraceMessage(
                        783473,
                        new NullPointerException()))
                .addSample("Sample with no cause",
                    new ExtractionFromTraceMessage(783473, null))
                .build();
    }
}
