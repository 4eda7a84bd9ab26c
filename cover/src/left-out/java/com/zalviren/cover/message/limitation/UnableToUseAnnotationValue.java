/*
 * Holds an annotation's ClassName and one of its values that could not be used, as a limitation
 * message that Jackson builds from JSON through the annotated constructor.
 */
package com.zalviren.cover.message.limitation;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Marked NotRefactorable, so no refactoring is offered for an annotation value that cannot be
 * used.
 */
public class UnableToUseAnnotationValue extends LimitationMessage implements NotRefactorable {
    public final ClassName annotation;
    @AllowedString
    public final String value;

    /**
     * Jackson binds the JSON keys "annotation" and "value" to these parameters, so renaming a key
     * breaks reading messages stored under the old name.
     */
    @JsonCreator public UnableToUseAnnotationValue(
            @JsonProperty("annotation") ClassName annotation,
            @JsonProperty("value") String value
    ) {
        this.annotation = annotation;
        this.value = value;
    }

    /**
     * Supplies exactly one example instance, built from a placeholder annotation class and value.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.of(
                new UnableToUseAnnotationValue(
                        ClassName.of("com.example.SomeAnnotation"),
                        "some illegal value"
                )
        );
    }
}
