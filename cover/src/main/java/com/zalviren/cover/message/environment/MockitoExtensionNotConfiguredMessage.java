/*
 * Reports a missing Mockito extension setup through the missing-dependency base class. That class
 * receives the build tool and, optionally, the dependency to add. One constructor wraps a single
 * dependency in a list; the other passes only the build tool, and it is the one whose argument
 * carries a JSON property name. The fallback text is fixed and names neither value. A static
 * helper builds labelled examples across build tools.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;

public class MockitoExtensionNotConfiguredMessage extends BaseMissingDependencyMessage {

    /**
     * Collections.singletonList gives an immutable one-element list, so the base class gets
     * exactly one entry. A null dependency becomes a list holding one null.
     */
    public MockitoExtensionNotConfiguredMessage(BuildTool buildTool, Dependency missingDependency) {
        super(buildTool, Collections.singletonList(missingDependency));
    }

    /**
     * Only the build tool comes in here, so no dependency list reaches the base class through this
     * path.
     */
    public MockitoExtensionNotConfiguredMessage(@JsonProperty("buildTool") BuildTool buildTool) {
        super(buildTool);
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "The Mockito Extension is not configured.";
    }

    static BaseMessageSamples samples() {
        // Builds four samples: Maven and Unknown without a dependency, Gradle with the JDK 8
        // recommended Mockito version, and Maven with the JDK 11-and-above one, so both
        // recommended defaults appear.
        return BaseMessageSamples.builder()
                .addSample(
                        "Sample with Maven build system",
                        new MockitoExtensionNotConfiguredMessage(BuildTool.MAVEN))
                .addSample(
                        "Sample with Gradle build system and dependency",
                        new MockitoExtensionNotConfiguredMessage(
                                BuildTool.GRADLE,
                                DependencyType.MOCKITO_JUNIT_JUPITER.makeDependency(
                                        CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK8.getVersion())))
                .addSample(
                        "Sample with Maven build system and dependency",
                        new MockitoExtensionNotConfiguredMessage(
                                BuildTool.MAVEN,
                                DependencyType.MOCKITO_JUNIT_JUPITER.makeDependency(
                                        CommonsDefaults.MOCKITO_RECOMMENDED_DEPENDENCY_FOR_JDK11_AND_ABOVE.getVersion())))
                .addSample(
                        "Sample with Unknown build system",
                        new MockitoExtensionNotConfiguredMessage(BuildTool.UNKNOWN))
                .build();
    }
}
