/*
 * Reports that the JUnit Jupiter Engine is missing, passing the build tool and a dependency list
 * to BaseMissingDependencyMessage while keeping the engine dependency in its own field. Four
 * constructors cover the recommended default, a given dependency, explicit JSON values and a
 * package-private form that can leave the list empty.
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

public class JunitJupiterEngineNotFoundMessage extends BaseMissingDependencyMessage {

  /**
   * The engine dependency this message refers to, kept even when the list passed to the parent is
   * empty.
   */
  public final Dependency junitJupiter;

  /**
   * Falls back to the recommended Jupiter dependency from CommonsDefaults.
   */
  public JunitJupiterEngineNotFoundMessage(BuildTool buildTool) {
    this(CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, buildTool);
  }

  public JunitJupiterEngineNotFoundMessage(Dependency junitJupiterEngine, BuildTool buildTool) {
    super(buildTool, Collections.singletonList(junitJupiterEngine));
    this.junitJupiter = junitJupiterEngine;
  }

  /**
   * Takes junitJupiter and dependencies separately, so the list need not contain junitJupiter.
   */
  public JunitJupiterEngineNotFoundMessage(
      @JsonProperty("junitJupiter") Dependency junitJupiter,
      @JsonProperty("buildTool") BuildTool buildTool,
      @JsonProperty("dependencies") List<Dependency> dependencies) {
    super(buildTool, dependencies);
    this.junitJupiter = junitJupiter;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "JUnit Jupiter Engine not found in project dependencies";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Gradle build system",
            new JunitJupiterEngineNotFoundMessage(
                CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, BuildTool.GRADLE))
        .addSample(
            "Sample with Maven build system",
            new JunitJupiterEngineNotFoundMessage(
                CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, BuildTool.MAVEN))
        .addSample(
            "Sample with Unknown build system",
            new JunitJupiterEngineNotFoundMessage(
                CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY, BuildTool.UNKNOWN, false))
        .build();
  }

  /**
   * When fillDependencies is false the parent gets an empty list while junitJupiter is still set;
   * the Unknown build system sample uses this form.
   */
  JunitJupiterEngineNotFoundMessage(
      Dependency junitJupiterEngine, BuildTool buildTool, boolean fillDependencies) {
    super(
        buildTool,
        fillDependencies
            ? Collections.singletonList(junitJupiterEngine)
            : Collections.emptyList());
    this.junitJupiter = junitJupiterEngine;
  }
}
