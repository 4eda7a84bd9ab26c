/*
 * Reports dependencies absent from the build, extending the shared missing-dependency message with
 * an optional free-text detail. An instance starts with a build tool and then grows through the
 * fluent withDependency and withDetail calls. Each of these calls changes this object and returns
 * it for chaining. The JSON constructor passes the build tool and the dependency list straight to
 * the base class.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildContext;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.AllowedString;
import com.zalviren.cover.message.BaseMessageSamples;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

public class MissingDependencyMessage extends BaseMissingDependencyMessage {

    static BaseMessageSamples samples() {
        return BaseMessageSamples
                .builder()
                .addSample(
                        "Sample with Gradle build system",
                        new MissingDependencyMessage(BuildTool.GRADLE)
                        .withDependency(DependencyType.FAKE_EXAMPLE_DEPENDENCY, new Semver("1.2.3.4"), BuildContext.PRODUCTION)
                        .withDependency(DependencyType.FAKE_EXAMPLE_DEPENDENCY_TWO, new Semver("1.2.3.4"), BuildContext.PRODUCTION)
                )
                .addSample(
                        "Sample with Maven build system",
                        new MissingDependencyMessage(BuildTool.MAVEN)
                                .withDependency(DependencyType.FAKE_EXAMPLE_DEPENDENCY, new Semver("1.2.3.4"), BuildContext.PRODUCTION)
                                .withDependency(DependencyType.FAKE_EXAMPLE_DEPENDENCY_TWO, new Semver("1.2.3.4"), BuildContext.PRODUCTION)
                )
                .addSample(
                        "Sample with Unknown build system",
                        new MissingDependencyMessage(BuildTool.UNKNOWN)
                )
                .build();
    }

    /**
     * Stays null until withDetail sets it, and is not a constructor parameter.
     */
    @AllowedString
    public String detail = null;

    /**
     * Starts from an empty list. The samples then call withDependency on the result to add to the
     * inherited dependencies.
     */
    public MissingDependencyMessage(BuildTool buildTool) {
        this(buildTool, Collections.emptyList());
    }

    public MissingDependencyMessage(@JsonProperty("buildTool") BuildTool buildTool, @JsonProperty("dependencies") List<Dependency> dependencies) {
        super(buildTool, dependencies);
    }

    @JsonIgnore
    public MissingDependencyMessage withDependency(DependencyType dependencyType, Semver version, BuildContext buildContext) {
        // Builds a dependency from dependencyType and version and appends it to the inherited
        // list. The method returns this, so calls chain as they do in the samples.
        this.dependencies.add(dependencyType.makeDependency(version));
        return this;
    }

    @JsonIgnore
    public MissingDependencyMessage withDetail(String message) {
        // Overwrites any earlier detail and returns this for chaining.
        this.detail = message;
        return this;
    }

    @Override
    @JsonIgnore
    public String getFallbackMessage() {
        return "Dependency not present";
    }
}
