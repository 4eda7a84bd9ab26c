/*
 * Reports that a dependency version found in a project does not suit the targeted Java version. It
 * carries the detected and recommended dependency, the Java version, the build tool and a flag
 * separating an error from a soft issue. Jackson builds instances from JSON through the annotated
 * constructor. The detected version also serves as the health-check value. The one refactoring
 * offered moves the detected dependency to the recommended one for the given build tool.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.AdjustDependencyPrimitive;
import com.zalviren.cover.message.refactoring.RefactoringPrimitive;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

public class DependencyIncompatibleWithJavaMessage extends EnvironmentMessage implements HealthCheckValue {
    public final Dependency detectedDependency;
    public final Dependency recommendedDependency;
    public final JavaVersion javaVersion;
    public final BuildTool buildTool;
    public final boolean isError;

    /**
     * @param detectedDependency   the version of the dependency found in the
     *                             project
     * @param recommendedDependency the version we recommend the project use
     * @param javaVersion the java version we target this project for
     * @param buildTool the tool used to build this project
     * @param isError true if the dependency should be updated, false if this is a soft issue
     */
    public DependencyIncompatibleWithJavaMessage(
        @JsonProperty("detectedDependency") Dependency detectedDependency,
        @JsonProperty("recommendedVersion") Dependency recommendedDependency,
        @JsonProperty("javaVersion") JavaVersion javaVersion,
        @JsonProperty("buildTool") BuildTool buildTool,
        @JsonProperty("isError") boolean isError
    ) {
        // Fields are stored as given, with no null checks. When built from JSON, the recommended
        // dependency is read from the "recommendedVersion" key rather than a key matching the
        // field name.
        this.detectedDependency = detectedDependency;
        this.recommendedDependency = recommendedDependency;
        this.javaVersion = javaVersion;
        this.buildTool = buildTool;
        this.isError = isError;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        // Joins every field's toString with a comma and a line break, and labels the Java version
        // "JDK". JsonIgnore keeps this text out of serialized output.
        return "detectedDependency=" + detectedDependency
            + ",\n recommendedDependency=" + recommendedDependency
            + ",\n JDK=" + javaVersion
            + ",\n buildTool=" + buildTool
            + ",\n isError=" + isError;
    }

    /**
     * Supplies example messages, one for each build tool value used here (Maven, Gradle, Unknown),
     * each with a detected version older than the recommended one. Only the Gradle sample is a
     * soft issue with isError false.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
            .addSample("Sample with Maven build system",
                new DependencyIncompatibleWithJavaMessage(
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("2.3.4")),
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("2.4.0")),
                    JavaVersion.parseString("11"),
                    BuildTool.MAVEN,
                    true))
            .addSample("Sample with Gradle build system",
                new DependencyIncompatibleWithJavaMessage(
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("1.2.3")),
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("1.4.0")),
                    JavaVersion.parseString("11"),
                    BuildTool.GRADLE,
                    false))
            .addSample("Sample with Unknown build system",
                new DependencyIncompatibleWithJavaMessage(
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("2.3.4")),
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("2.4.0")),
                    JavaVersion.parseString("11"),
                    BuildTool.UNKNOWN,
                    true))
            .build();
    }

    @JsonIgnore
    @Override
    public String getCheckValue() {
       // Uses the detected dependency's version as the health-check value, so the first sample
       // reports "2.3.4". A null detected dependency makes this throw NullPointerException.
       return detectedDependency.getVersion().toString();
    }

    @Override
    public List<RefactoringPrimitive> getRefactorings() {
        // Offers exactly one refactoring, an AdjustDependencyPrimitive going from the detected to
        // the recommended dependency for the recorded build tool. The list comes from
        // singletonList and cannot be modified.
        return Collections.singletonList(
            new AdjustDependencyPrimitive(
                detectedDependency, recommendedDependency, buildTool
            )
        );
    }
}
