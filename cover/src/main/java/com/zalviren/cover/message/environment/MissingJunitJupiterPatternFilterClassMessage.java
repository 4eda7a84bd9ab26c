/*
 * Reports that a class needed from JUnit Jupiter could not be found, keeping the build tool and a
 * launcher dependency. The launcher is the recommended JUnit Platform launcher from
 * CommonsDefaults, set by the field initializer rather than by the constructor. The samples cover
 * Gradle, Maven and unknown builds, and each of them carries that same launcher.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class MissingJunitJupiterPatternFilterClassMessage extends EnvironmentMessage implements ShouldBeRefactorable {
    public final BuildTool buildTool;

    /**
     * This is not a constructor parameter. Every instance the constructor builds refers to the
     * same default dependency object, whatever buildTool is passed.
     */
    public final Dependency launcher = CommonsDefaults.JUNIT_PLATFORM_LAUNCHER_RECOMMENDED_DEPENDENCY;

    public MissingJunitJupiterPatternFilterClassMessage(@JsonProperty("buildTool") BuildTool buildTool) {
        this.buildTool = buildTool;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Critical JUnit Jupiter class was missing";
    }

    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with Gradle build system",
                        new MissingJunitJupiterPatternFilterClassMessage(BuildTool.GRADLE)
                )
                .addSample(
                        "Sample with Maven build system",
                        new MissingJunitJupiterPatternFilterClassMessage(BuildTool.MAVEN)
                )
                .addSample(
                        "Sample with Unknown build system",
                        new MissingJunitJupiterPatternFilterClassMessage(BuildTool.UNKNOWN)
                )
                .build();
    }
}
