/*
 * Reports that execution policy rules could not be parsed at a given location, and offers no
 * refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ExecutionPolicyRulesParserMessage extends EnvironmentMessage implements NotRefactorable {

    @AllowedString
    public final String location;

    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(new ExecutionPolicyRulesParserMessage("/path/to/file"));
    }

    public ExecutionPolicyRulesParserMessage(@JsonProperty("location") String location) {
        this.location = location;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // Embeds the location directly, so "/path/to/file" gives "Failed to parse /path/to/file",
        // and a null location prints "null".
        return "Failed to parse " + this.location;
    }
}
