/*
 * Describes a failed Mockito initialization. It keeps a list of text lines under the JSON key
 * "message", the build tool, and an attached cause, and it also carries a Byte Buddy dependency
 * built from a default version. Jackson fills the three constructor arguments from JSON. The
 * recommended dependency is not a constructor argument; each instance computes its own. The
 * fallback text is fixed and ignores the quotes. A static helper produces six labelled examples,
 * covering each build tool with and without quote lines.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Message displayed when Mockito could not be initialized.
 */
public class MockitoInitializationMessage extends EnvironmentMessage implements NotRefactorable {
    /**
     * This is bound from the JSON property "message", not "quotes". The list is stored as given
     * and may be empty, as three samples show.
     */
    public final List<String> quotes;
    public final BuildTool buildTool;
    /**
     * As a field initializer, this runs before the constructor body, and each instance builds its
     * own dependency from the default recommended version.
     */
    public final Dependency recommendedDependency =
            DependencyType.BYTE_BUDDY.makeDependency(DefaultConfiguration.BYTEBUDDY_RECOMMENDED_VERSION);

    public MockitoInitializationMessage(
            @JsonProperty("message") List<String> quotes,
            @JsonProperty("cause") Throwable cause,
            @JsonProperty("buildTool") BuildTool buildTool) {
        this.quotes = quotes;
        this.buildTool = buildTool;
        // The cause is attached last, after both fields are set, through the inherited initCause.
        initCause(cause);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Mockito couldn't be initialized";
    }

    static BaseMessageSamples samples() {
        // The first three samples use a quote list with an empty middle line, and the last three
        // use an empty list. Each group pairs with MAVEN, GRADLE and UNKNOWN, and every sample has
        // a bare RuntimeException as its cause.
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with Maven build system and quotes",
                        new MockitoInitializationMessage(
                                Arrays.asList(
                                        "Hello World!",
                                        "",
                                        "Here's Mockito's excuse for not initializing correctly..."),
                                new RuntimeException(),
                                BuildTool.MAVEN))
                .addSample(
                        "Sample with Gradle build system and quotes",
                        new MockitoInitializationMessage(
                                Arrays.asList(
                                        "Hello World!",
                                        "",
                                        "Here's Mockito's excuse for not initializing correctly..."),
                                new RuntimeException(),
                                BuildTool.GRADLE))
                .addSample(
                        "Sample with Unknwon build system and quotes",
                        new MockitoInitializationMessage(
                                Arrays.asList(
                                        "Hello World!",
                                        "",
                                        "Here's Mockito's excuse for not initializing correctly..."),
                                new RuntimeException(),
                                BuildTool.UNKNOWN))
                .addSample(
                        "Sample with Maven build system",
                        new MockitoInitializationMessage(
                                Collections.emptyList(), new RuntimeException(), BuildTool.MAVEN))
                .addSample(
                        "Sample with Gradle build system",
                        new MockitoInitializationMessage(
                                Collections.emptyList(), new RuntimeException(), BuildTool.GRADLE))
                .addSample(
                        "Sample with Unknown build system",
                        new MockitoInitializationMessage(
                                Collections.emptyList(), new RuntimeException(), BuildTool.UNKNOWN))
                .build();
    }
}
