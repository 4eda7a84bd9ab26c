/*
 * Holds a name template with an open variable and a flag for class or method template. Both are
 * read from JSON and rendered into one fallback line, and the samples show one case of each kind.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The user had manually opened a variable in the name template `${` but forgot to finish the expression (`${` without `}` to close it).
 */
public class NameTemplateUnterminatedVariableMessage extends EnvironmentMessage implements NotRefactorable {

    /**
     * true selects "class name template" in the fallback text; false selects "method name
     * template".
     */
    public final boolean isClassNameTemplate;

    @AllowedString
    public final String template;

    public NameTemplateUnterminatedVariableMessage(
            @JsonProperty("isClassNameTemplate") boolean isClassNameTemplate,
            @JsonProperty("template") String template) {
        this.isClassNameTemplate = isClassNameTemplate;
        this.template = template;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // For example, (true, "${CLASS_NAMETest") yields: Unterminated variable in class name
        // template: '${CLASS_NAMETest'. The second sample, "test${METHOD_NAME", opens the variable
        // at the end instead.
        return "Unterminated variable in "
                + (isClassNameTemplate ? "class name template" : "method name template")
                + ": '" + template + "'";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with class name template",
                        new NameTemplateUnterminatedVariableMessage(true, "${CLASS_NAMETest"))
                .addSample(
                        "Sample with method name template",
                        new NameTemplateUnterminatedVariableMessage(false, "test${METHOD_NAME"))
                .build();
    }
}
