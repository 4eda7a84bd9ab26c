/*
 * Gathers rule parsing errors as a map from location to error text, so several parse failures can
 * be merged into one message through chaining add methods. The fallback text lists every pair in
 * map order, and containsErrors reports whether any were recorded.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.LinkedHashMap;
import java.util.Map;

public class DomainObjectRulesParsingMessage extends EnvironmentMessage implements NotRefactorable {

    public final Map<String, String> locationToMessage;

    static BaseMessageSamples samples() {
        Map<String, String> locationToMessage = new LinkedHashMap<String, String>();
        locationToMessage.put("createTestInstance", "/path/to/file");
        return BaseMessageSamples.of(new DomainObjectRulesParsingMessage(locationToMessage));
    }

    /**
     * Holds the passed map itself, so it must accept puts for the add methods to work. A
     * LinkedHashMap, as in the sample, keeps insertion order in the fallback text.
     */
    public DomainObjectRulesParsingMessage(@JsonProperty("locationToMessage") Map<String, String> locationToMessage) {
        this.locationToMessage = locationToMessage;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        final StringBuilder s = new StringBuilder();
        // Each entry becomes "location -> message" with nothing between entries, so {a=x, b=y}
        // gives "a -> xb -> y".
        locationToMessage.forEach((location, message) -> {
            s.append(location);
            s.append(" -> ");
            s.append(message);
        });
        return s.toString();
    }

    @JsonIgnore
    public DomainObjectRulesParsingMessage addParsingError(DomainObjectRulesParsingMessage e) {
        // putAll overwrites, so a location already present takes the other message's text; the
        // single-entry add below behaves the same way.
        this.locationToMessage.putAll(e.locationToMessage);
        return this;
    }

    @JsonIgnore
    public DomainObjectRulesParsingMessage addParsingError(String location, String message) {
        this.locationToMessage.put(location, message);
        return this;
    }

    @JsonIgnore
    public boolean containsErrors() {
        return !this.locationToMessage.isEmpty();
    }

    @JsonIgnore
    public Map<String, String> getParsingErrors() {
        // Returns the live map, not a copy, so edits made through it change this message.
        return this.locationToMessage;
    }

}
