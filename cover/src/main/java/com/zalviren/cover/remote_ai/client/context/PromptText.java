package com.zalviren.cover.remote_ai.client.context;

import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.commons.reflect.MethodGroup;
import com.zalviren.tir2jdt.NameTemplate;

import java.util.Collections;
import java.util.stream.Collectors;

/** Prompt to outline a class's testing target for a following prompt. */
public final class PromptText implements Prompt {
    /** The prompt text after it has been constructed. */
    private final String text;

    /**
     * Builds the prompt text from the class and the configuration.
     * @param classInfo The class to write the prompt about.
     * @param config The configuration for diffblue-cover.
     */
    public PromptText(
        MethodGroup classInfo,
        Configuration config
    ) {
        final StringBuilder promptText = new StringBuilder();
        promptText.append("Write a ");
        // Only the JUnit Jupiter feature selects Jupiter wording; everything else is described as
        // JUnit 4.
        if (config.isEnabled(Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5)) {
            promptText.append("JUnit Jupiter ");
        } else {
            promptText.append("JUnit 4 ");
        }
        promptText.append("test called ");
        // The test name comes from the configured class naming template, filled with the outermost
        // class's simple name. A nested class is therefore tested under the name of its top-level
        // class.
        promptText.append(
            NameTemplate
                .parse(
                    config.getClassScheme(),
                    NameTemplate.Purpose.ClassName
                )
                .instantiate(
                    Collections.singletonMap(
                        NameTemplate.Purpose.ClassName.allowedTags[0],
                        ClassName
                            .of(classInfo.getClassName())
                            .getOutermostClassName()
                            .getSimpleClassName()
                    )
                )
        );
        promptText.append(" for ");
        // Method descriptions are comma-joined, e.g. "the method foo, the Bar constructor". No
        // methods leaves nothing between "for" and "in".
        promptText.append(
            classInfo
                .getMethods()
                .stream()
                .map(AstUtils::describeMethod)
                .collect(Collectors.joining(", "))
        );
        promptText.append(" in the ");
        // The class named here is the class itself, which may be nested, unlike the test name
        // above.
        promptText.append(
            ClassName
                .of(classInfo.getClassName())
                .getSimpleClassName()
        );
        promptText.append(" Java class. ");
        // The trailing blank line separates this text from the prompt that follows it.
        promptText.append("Use imports.\n\n");
        this.text = promptText.toString();
    }

    /**
     * Returns the constructed prompt text.
     * @inheritDoc
     */
    @Override
    public String toString() {
        return text;
    }
}
