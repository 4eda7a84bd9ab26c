/*
 * Describes a project dependency found at a version that is not supported, along with the
 * dependency to move to and the build tool that manages it. The constructor's parameters are named
 * with @JsonProperty so Jackson can bind JSON fields to them. An optional free-text detail is
 * attached later through withDetail, which changes and returns the same instance. getRefactorings
 * combines the three final fields into a single dependency adjustment. getCheckValue and
 * getFallbackMessage both render the unsupported dependency through its toString.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.AdjustDependencyPrimitive;
import com.zalviren.cover.message.refactoring.RefactoringPrimitive;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/** The dependency of the project is not supported. */
public class UnsupportedDependencyMessage extends EnvironmentMessage implements HealthCheckValue {
    public final BuildTool buildTool;
    public final Dependency unsupportedDependency;
    public final Dependency recommendedDependency;

    /**
     * Builds three samples. The Gradle and Maven ones use JUnit 4.6 as unsupported and 4.12 as
     * recommended, parsed with LOOSE semver because "4.6" has only two parts. The Maven sample
     * also chains withDetail. The Spring Core sample uses full three-part versions and recommends
     * 5.3.23 over 6.0.6, so the recommended version can be lower than the unsupported one.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples.builder()
                .addSample("Sample with Gradle build system",
                    new UnsupportedDependencyMessage(
                        BuildTool.GRADLE,
                        DependencyType.JUNIT.makeDependency(new Semver("4.6", Semver.SemverType.LOOSE)),
                        DependencyType.JUNIT.makeDependency(new Semver("4.12", Semver.SemverType.LOOSE))))
                .addSample("Sample with Maven build system",
                    new UnsupportedDependencyMessage(
                        BuildTool.MAVEN,
                        DependencyType.JUNIT.makeDependency(new Semver("4.6", Semver.SemverType.LOOSE)),
                        DependencyType.JUNIT.makeDependency(new Semver("4.12", Semver.SemverType.LOOSE)))
                        .withDetail("Detail goes here."))
                .addSample("Sample with Unknown build system",
                    new UnsupportedDependencyMessage(
                        BuildTool.UNKNOWN,
                        DependencyType.SPRING_CORE.makeDependency(new Semver("6.0.6")),
                        DependencyType.SPRING_CORE.makeDependency(new Semver("5.3.23"))))
                .build();
    }

    /**
     * Stays null unless withDetail is called; it is the only field that is neither final nor set
     * by the constructor.
     */
    @Nullable
    @AllowedString
    public String detail = null;

    public UnsupportedDependencyMessage(
        @JsonProperty("buildTool") BuildTool buildTool,
        @JsonProperty("unsupportedDependency") Dependency unsupportedDependency,
        @JsonProperty("recommendedDependency") Dependency recommendedDependency) {
        this.buildTool = buildTool;
        this.unsupportedDependency = unsupportedDependency;
        this.recommendedDependency = recommendedDependency;
    }

    @JsonIgnore
    public UnsupportedDependencyMessage withDetail(String message) {
        // Overwrites any earlier detail rather than appending to it. Returning this lets the call
        // be chained straight off the constructor, as the Maven sample does.
        detail = message;
        return this;
    }

    @JsonIgnore
    @Override
    public String getFallbackMessage() {
        return "Dependency was found at an unsupported version: " + unsupportedDependency;
    }

    @JsonIgnore
    @Override
    public String getCheckValue() {
        // Uses the same toString rendering as the fallback message, so both show the dependency
        // identically.
        return unsupportedDependency.toString();
    }

    @Override
    public List<RefactoringPrimitive> getRefactorings() {
        // Wraps the single adjustment in a one-element immutable list. It pairs the unsupported
        // and recommended dependencies with the build tool in that argument order.
        return Collections.singletonList(new AdjustDependencyPrimitive(
            unsupportedDependency, recommendedDependency, buildTool));
    }
}
