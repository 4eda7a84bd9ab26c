/*
 * Reports that the JUnit Vintage engine is absent from the project's dependencies. It extends the
 * shared missing-dependency message with the vintage dependency and a flag for whether JUnit
 * Jupiter was selected. The constructors differ in how they fill the base class's dependency list:
 * the convenience forms put the vintage dependency in it, the JSON form takes the list as
 * serialized, and the package-private form may leave it empty. As a result, junitVintage and the
 * base list are independent and can disagree.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.message.BaseMessageSamples;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.List;

public class JunitVintageEngineNotFoundMessage extends BaseMissingDependencyMessage {
    public final Dependency junitVintage;

    public final boolean isJunitJupiterSelected;

    /**
     * Takes the recommended vintage dependency from CommonsDefaults and delegates to the
     * three-argument constructor, which also lists it as the single missing dependency.
     */
    public JunitVintageEngineNotFoundMessage(BuildTool buildTool, boolean isJunitJupiterSelected) {
        this(
                CommonsDefaults.JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY,
                buildTool,
                isJunitJupiterSelected
        );
    }

    /**
     * Hands the base class a one-element list holding junitVintage, so the dependency is both
     * named in this field and listed in the base message's dependencies.
     */
    public JunitVintageEngineNotFoundMessage(Dependency junitVintage, BuildTool buildTool, boolean isJunitJupiterSelected) {
        super(buildTool, Collections.singletonList(junitVintage));
        this.junitVintage = junitVintage;
        this.isJunitJupiterSelected = isJunitJupiterSelected;
    }

    /**
     * This is the JSON form. The dependencies list comes from the input instead of being derived
     * from junitVintage, so a serialized message keeps whatever list it had, including an empty
     * one.
     */
    public JunitVintageEngineNotFoundMessage(
            @JsonProperty("junitVintage")Dependency junitVintage,
            @JsonProperty("buildTool")BuildTool buildTool,
            @JsonProperty("isJunitJupiterSelected")boolean isJunitJupiterSelected,
            @JsonProperty("dependencies")List<Dependency> dependencies) {
        super(buildTool, dependencies);
        this.junitVintage = junitVintage;
        this.isJunitJupiterSelected = isJunitJupiterSelected;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
         return "JUnit Vintage Engine not found in project dependencies";
    }

    /**
     * Covers Gradle and Maven with Jupiter both selected and not selected. The unknown-build
     * sample goes through the package-private constructor with fillDependencies false, so its base
     * dependency list is empty.
     */
    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with Gradle build system and Jupiter selected",
                        new JunitVintageEngineNotFoundMessage(
                                CommonsDefaults.JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY,
                                BuildTool.GRADLE,
                                true
                        ))
                .addSample(
                        "Sample with Gradle build system and Jupiter not selected",
                        new JunitVintageEngineNotFoundMessage(
                                CommonsDefaults.JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY,
                                BuildTool.GRADLE,
                                false
                        ))
                .addSample(
                        "Sample with Maven build system and Jupiter selected",
                        new JunitVintageEngineNotFoundMessage(
                                CommonsDefaults.JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY,
                                BuildTool.MAVEN,
                                true
                        ))
                .addSample(
                        "Sample with Maven build system and Jupiter not selected",
                        new JunitVintageEngineNotFoundMessage(
                                CommonsDefaults.JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY,
                                BuildTool.MAVEN,
                                false
                        ))
                .addSample(
                        "Sample with Unknown build system and Jupiter not selected",
                        new JunitVintageEngineNotFoundMessage(
                                CommonsDefaults.JUNIT_VINTAGE_RECOMMENDED_DEPENDENCY,
                                BuildTool.UNKNOWN,
                                false,
                                false
                        ))
                .build();
    }

    /**
     * With fillDependencies true, the result matches the public three-argument constructor. With
     * false, the base class gets an empty list, so junitVintage is set but nothing is listed.
     */
    JunitVintageEngineNotFoundMessage(Dependency junitVintage, BuildTool buildTool, boolean isJunitJupiterSelected, boolean fillDependencies) {
        super(buildTool, fillDependencies ? Collections.singletonList(junitVintage) : Collections.emptyList());
        this.junitVintage = junitVintage;
        this.isJunitJupiterSelected = isJunitJupiterSelected;
    }
}
