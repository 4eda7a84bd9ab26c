/*
 * Reports include or exclude module options that could not be parsed. It keeps the raw option
 * strings from the "options" key, with @JsonCreator marking the constructor Jackson uses, and
 * lists them in the fallback text.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * User selected module options (excluded / included) that could not be parsed.
 */
public class UnknownModuleSelectedMessage extends EnvironmentMessage implements NotRefactorable {
    public final List<String> options;

    @JsonCreator
    public UnknownModuleSelectedMessage(@JsonProperty("options") List<String> options) {
        super();
        this.options = options;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // Uses the list's toString, so the sample gives "Invalid module selection:
        // [--exclude-modules nonsense, --nonsense-option blah]" and an empty list gives "[]".
        return "Invalid module selection: " + options;
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample("Sample with several options", new UnknownModuleSelectedMessage(Arrays.asList(
                "--exclude-modules nonsense",
                "--nonsense-option blah")))
            .addSample("Sample with no options", new UnknownModuleSelectedMessage(Collections.emptyList()))
            .build();
    }
}
