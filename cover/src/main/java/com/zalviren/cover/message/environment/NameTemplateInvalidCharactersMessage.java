/*
 * Holds a name template and a flag that says whether the class or the method name template is
 * meant. Both come from JSON and are formatted into one fallback line that quotes the template in
 * single quotes. The two samples cover each kind.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The name template string contains invalid characters.
 */
public class NameTemplateInvalidCharactersMessage extends EnvironmentMessage implements NotRefactorable {

    /**
     * true selects "class name template" in the fallback text; false selects "method name
     * template".
     */
    public final boolean isClassNameTemplate;

    @AllowedString
    public final String template;

    public NameTemplateInvalidCharactersMessage(
            @JsonProperty("isClassNameTemplate") boolean isClassNameTemplate,
            @JsonProperty("template") String template) {
        this.isClassNameTemplate = isClassNameTemplate;
        this.template = template;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // For the first sample, (true, "!${CLASS_NAME}"), this gives: Invalid characters in class
        // name template: '!${CLASS_NAME}'.
        return "Invalid characters in "
                + (isClassNameTemplate ? "class name template" : "method name template")
                + ": '" + template + "'";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with class name template",
                        new NameTemplateInvalidCharactersMessage(true, "!${CLASS_NAME}"))
                .addSample(
                        "Sample with method name template",
                        new NameTemplateInvalidCharactersMessage(false, "1${METHOD_NAME}"))
                .build();
    }
}
