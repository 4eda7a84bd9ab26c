/*
 * Reports a JUnit Vintage engine dependency whose version does not fit the project's JUnit Jupiter
 * 5, recording the detected dependency, the recommended dependency and the build tool. The
 * detected version doubles as the health-check value. The one proposed refactoring moves the
 * detected dependency to the recommended one for that build tool. The samples derive the detected
 * dependency from the recommended default, so the two differ only in version.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.AdjustDependencyPrimitive;
import com.zalviren.cover.message.refactoring.RefactoringPrimitive;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

public class JunitVintageEngineIncompatibleMessage extends EnvironmentMessage
        implements HealthCheckValue {

    public final Dependency detectedVintage;

    public final Dependency recommendedVintage;

    public final BuildTool buildTool;

    public JunitVintageEngineIncompatibleMessage(
            @JsonProperty("detectedVintage")Dependency detectedVintage,
            @JsonProperty("recommendedVintage")Dependency recommendedVintage,
            @JsonProperty("buildTool")BuildTool buildTool) {
        this.detectedVintage = detectedVintage;
        this.recommendedVintage = recommendedVintage;
        this.buildTool = buildTool;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Your specified JUnit Vintage Engine is incompatible with your version of Junit Jupiter 5";
    }

    static BaseMessageSamples samples() {
        Dependency recommended = CommonsDefaults.JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY;
        // Copies the recommended dependency with a fixed version of 5.5.2, so every sample shows
        // the same artifact at two versions.
        Dependency detected = recommended.withVersion(new Semver("5.5.2", Semver.SemverType.LOOSE));
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with Gradle build system",
                        new JunitVintageEngineIncompatibleMessage(detected, recommended, BuildTool.GRADLE))
                .addSample(
                        "Sample with Maven build system",
                        new JunitVintageEngineIncompatibleMessage(detected, recommended, BuildTool.MAVEN))
                .addSample(
                        "Sample with Unknown build system",
                        new JunitVintageEngineIncompatibleMessage(detected, recommended, BuildTool.UNKNOWN))
                .build();
    }

    @Override
    @JsonIgnore
    public String getCheckValue() {
        // Reads the version from detectedVintage, so a null detected dependency or a null version
        // fails here with a NullPointerException.
        return detectedVintage.getVersion().toString();
    }

    @Override
    public List<RefactoringPrimitive> getRefactorings() {
        // Returns a singleton list, so the returned list cannot be modified. Its one fix moves
        // detectedVintage to recommendedVintage under buildTool.
        return Collections.singletonList(new AdjustDependencyPrimitive(detectedVintage, recommendedVintage, buildTool) );
    }
}
