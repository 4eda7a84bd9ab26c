/*
 * Wraps an out-of-memory cause in a message whose fallback text is fixed. The sample attaches a
 * fresh OutOfMemoryError.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class OutOfMemoryMessage extends EnvironmentMessage implements NotRefactorable {
    @JsonCreator
    public OutOfMemoryMessage(@JsonProperty("cause") Throwable cause) {
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Out of memory.";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new OutOfMemoryMessage(new OutOfMemoryError()));
    }
}
