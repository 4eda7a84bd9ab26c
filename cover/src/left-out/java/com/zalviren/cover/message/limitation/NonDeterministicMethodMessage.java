/*
 * Wraps a failure from a method whose behaviour differed between runs. It keeps no fields of its
 * own and holds the failure only as its Throwable cause. samples() builds one around a
 * ReplayException.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.replay.ReplayException;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorableRequiresRefinement;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class NonDeterministicMethodMessage extends LimitationMessage
        implements ShouldBeRefactorableRequiresRefinement {
    @JsonCreator
    public NonDeterministicMethodMessage(@JsonProperty("cause") Throwable cause) {
        // Throwable lets the cause be set only once; a second initCause call on this object would
        // throw IllegalStateException.
        initCause(cause);
    }

    static BaseMessageSamples samples() {
        Throwable cause = new ReplayException(
            "dummy message",
            "Failed to replay TIR\n (at step $42) : the flux capacitor wasn't initialize\n<dummy TIR here>"
        );
        return BaseMessageSamples.of(new NonDeterministicMethodMessage(cause));
    }
}
