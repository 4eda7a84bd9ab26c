/*
 * Holds a name template and a flag for class or method template, both read from JSON, and formats
 * them into one fallback line. The two samples use plain words without any ${...} part.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The name template string doesn't contain any variable, hence we cannot populate dynamic content into the name.
 */
public class NameTemplateMissingVariablesMessage extends EnvironmentMessage implements NotRefactorable {

    /**
     * This flag chooses between "class name template" and "method name template" in the fallback
     * text.
     */
    public final boolean isClassNameTemplate;

    @AllowedString
    public final String template;

    public NameTemplateMissingVariablesMessage(
            @JsonProperty("isClassNameTemplate") boolean isClassNameTemplate,
            @JsonProperty("template") String template) {
        this.isClassNameTemplate = isClassNameTemplate;
        this.template = template;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // For example, (false, "test") yields: Variables missing in method name template: 'test'.
        // (true, "Test") yields the same wording with "class name template".
        return "Variables missing in "
                + (isClassNameTemplate ? "class name template" : "method name template")
                + ": '" + template + "'";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with class name template",
                        new NameTemplateMissingVariablesMessage(true, "Test"))
                .addSample(
                        "Sample with method name template",
                        new NameTemplateMissingVariablesMessage(false, "test"))
                .build();
    }
}
