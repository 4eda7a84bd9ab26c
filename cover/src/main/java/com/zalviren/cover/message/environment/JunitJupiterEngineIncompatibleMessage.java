/*
 * Reports a JUnit Jupiter engine whose version is incompatible and offers one refactoring that
 * moves it to the recommended version. The detected engine and build tool come from the caller or
 * JSON, while the recommended version is always taken from CommonsDefaults in the constructor.
 * Unlike the NotRefactorable messages, it overrides getRefactorings.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.AdjustDependencyPrimitive;
import com.zalviren.cover.message.refactoring.RefactoringPrimitive;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

public class JunitJupiterEngineIncompatibleMessage extends EnvironmentMessage {

  public final Dependency junitEngineDetectedVersion;
  public final Dependency junitEngineRecommendedVersion;
  public final BuildTool buildTool;

  public JunitJupiterEngineIncompatibleMessage(
      @JsonProperty("junitEngineDetectedVersion") Dependency junitEngineVersion,
      @JsonProperty("buildTool") BuildTool buildTool) {
    this.junitEngineDetectedVersion = junitEngineVersion;
    this.buildTool = buildTool;
    // Set from CommonsDefaults instead of a constructor argument, so a message rebuilt from JSON
    // gets the current default rather than any serialized value.
    this.junitEngineRecommendedVersion = CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Compatible JUnit Jupiter Launcher missing";
  }

  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Gradle build system",
            new JunitJupiterEngineIncompatibleMessage(
                DependencyType.JUNIT_JUPITER_ENGINE.makeDependency(new Semver("5.0.0-M1")),
                BuildTool.GRADLE))
        .addSample(
            "Sample with Maven build system",
            new JunitJupiterEngineIncompatibleMessage(
                DependencyType.JUNIT_JUPITER_ENGINE.makeDependency(new Semver("5.0.1-M1")),
                BuildTool.MAVEN))
        .addSample(
            "Sample with Unknown build system",
            new JunitJupiterEngineIncompatibleMessage(
                DependencyType.JUNIT_JUPITER_ENGINE.makeDependency(new Semver("5.0.1-M1")),
                BuildTool.UNKNOWN))
        .build();
  }

  @Override
  public List<RefactoringPrimitive> getRefactorings() {
    // Returns a one-element list whose AdjustDependencyPrimitive pairs the detected engine, for
    // example 5.0.0-M1 under Gradle, with the recommended one and the build tool; the list from
    // singletonList cannot be modified.
    return Collections.singletonList(
        new AdjustDependencyPrimitive(
            junitEngineDetectedVersion, junitEngineRecommendedVersion, buildTool));
  }
}
