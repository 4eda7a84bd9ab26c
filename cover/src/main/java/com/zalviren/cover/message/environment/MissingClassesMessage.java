/*
 * Reports classes missing from the project by name, though the fallback text states only how many
 * there are. The type is not refactorable. Its samples cover one named class and an empty list.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class MissingClassesMessage extends EnvironmentMessage implements NotRefactorable {

    public final List<String> missingClasses;

    /**
     * Keeps the given list reference without copying it, so any later change the caller makes to
     * that list shows up here.
     */
    public MissingClassesMessage(@JsonProperty("missingClasses")  List<String> missingClasses) {
        this.missingClasses = missingClasses;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        // A null list throws a NullPointerException here. The empty sample yields "There were 0
        // missing classes from your project".
        return "There were " + missingClasses.size() + " missing classes from your project";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with named class",
                        new MissingClassesMessage(Collections.singletonList("DummyClass"))
                )
                .addSample(
                        "Sample with no named classes",
                        new MissingClassesMessage(Collections.emptyList())
                )
                .build();
    }
}
