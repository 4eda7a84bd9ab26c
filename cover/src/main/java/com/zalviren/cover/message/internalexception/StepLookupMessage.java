/*
 * Reports that no step could be found for a given id. It holds that id and a string form of the
 * step map that was searched. Only the id appears in the fallback message; the map is kept as
 * data.
 */
package com.zalviren.cover.message.internalexception;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Represents a failure to find a step by its id */
public class StepLookupMessage extends InternalMessage implements NotRefactorable {

    @AllowedString public final String stepId;
    /**
     * Kept for serialization only; getFallbackMessage does not include it.
     */
    @AllowedString public final String stepMap;

    public StepLookupMessage(
        @JsonProperty("stepId") String stepId,
        @JsonProperty("stepMap") String stepMap) {
        this.stepId = stepId;
        this.stepMap = stepMap;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Failed to find step with id " + stepId;
    }

    static BaseMessageSamples samples() {
        // The sample uses id "42" and an empty JSON object as the map.
        return BaseMessageSamples.of(new StepLookupMessage("42", "{}"));
    }
}
