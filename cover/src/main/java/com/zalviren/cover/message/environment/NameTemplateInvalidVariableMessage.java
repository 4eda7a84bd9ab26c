/*
 * Holds the whole template, the offending variable, and a flag for class or method template. All
 * three are read from JSON and formatted into one fallback line, and there is one sample for each
 * template kind.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The name template string contains invalid variable (either not supported or typo).
 */
public class NameTemplateInvalidVariableMessage extends EnvironmentMessage implements NotRefactorable {

    /**
     * true selects "class name template" in the fallback text; false selects "method name
     * template".
     */
    public final boolean isClassNameTemplate;

    @AllowedString
    public final String template;

    /**
     * In the samples the variable keeps its ${...} wrapper, matching how it appears inside the
     * template.
     */
    @AllowedString
    public final String variable;

    public NameTemplateInvalidVariableMessage(
            @JsonProperty("isClassNameTemplate") boolean isClassNameTemplate,
            @JsonProperty("template") String template,
            @JsonProperty("variable") String variable) {
        this.isClassNameTemplate = isClassNameTemplate;
        this.template = template;
        this.variable = variable;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // The variable comes first, then the template kind, then the template. For example, (true,
        // "${CLAS_NAME}Test", "${CLAS_NAME}") gives: Invalid variable '${CLAS_NAME}' in class name
        // template: '${CLAS_NAME}Test'.
        return "Invalid variable '" + variable
                + "' in "
                + (isClassNameTemplate ? "class name template" : "method name template")
                + ": '" + template + "'";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with class name template",
                        new NameTemplateInvalidVariableMessage(
                                true, "${CLAS_NAME}Test", "${CLAS_NAME}"))
                .addSample(
                        "Sample with method name template",
                        new NameTemplateInvalidVariableMessage(
                                false, "test${METOD_NAME}", "${METOD_NAME}"))
                .build();
    }
}
