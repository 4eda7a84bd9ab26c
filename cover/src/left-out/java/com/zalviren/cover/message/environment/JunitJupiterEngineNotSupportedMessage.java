/*
 * Environment message reporting an unsupported JUnit Jupiter engine and proposing a dependency
 * change. The constructors chain: the Semver overload supplies
 * TestDependencies.jupiterEngineDependency as the recommendation, the next one picks the
 * recommended version, and the last, bound to JSON properties, stores the fields. getRefactorings
 * turns the stored pair and build tool into one dependency adjustment.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.TestDependencies;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.AdjustDependencyPrimitive;
import com.zalviren.cover.message.refactoring.RefactoringPrimitive;
import com.zalviren.cover.utils.CoverConfiguration;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

public class JunitJupiterEngineNotSupportedMessage extends EnvironmentMessage {

  public final boolean isMergeEnabled;
  public final Dependency detectedJunitEngine;
  public final Dependency junitEngineRecommendedVersion;
  public final BuildTool buildTool;

  public JunitJupiterEngineNotSupportedMessage(
      boolean isMergeEnabled,
      Dependency detectedJunitEngine,
      @Nullable Semver junitVersion,
      BuildTool buildTool) {
    this(
        isMergeEnabled,
        detectedJunitEngine,
        junitVersion,
        TestDependencies.jupiterEngineDependency,
        buildTool);
  }

  public JunitJupiterEngineNotSupportedMessage(
      boolean isMergeEnabled,
      Dependency detectedJunitEngine,
      @Nullable Semver junitVersion,
      Dependency junitEngineRecommendedDependency,
      BuildTool buildTool) {
    // The recommendation takes the given JUnit version only when that version is non-null and at
    // least CoverConfiguration.junitJupiterSupportedLowerMergeVersion. Otherwise the recommended
    // dependency keeps its own version. isMergeEnabled is passed through and plays no part in this
    // choice.
    this(
        isMergeEnabled,
        detectedJunitEngine,
        junitVersion != null
                && junitVersion.isGreaterThanOrEqualTo(
                    CoverConfiguration.junitJupiterSupportedLowerMergeVersion)
            ? junitEngineRecommendedDependency.withVersion(junitVersion)
            : junitEngineRecommendedDependency,
        buildTool);
  }

  /**
   * Stores the values unchanged. It is the target of JSON binding, where the detected engine
   * arrives under the property junitEngineDetectedVersion.
   */
  public JunitJupiterEngineNotSupportedMessage(
      @JsonProperty("isMergeEnabled") boolean isMergeEnabled,
      @JsonProperty("junitEngineDetectedVersion") Dependency detectedJunitEngine,
      @JsonProperty("junitEngineRecommendedVersion") Dependency junitEngineRecommendedVersion,
      @JsonProperty("buildTool") BuildTool buildTool) {
    this.isMergeEnabled = isMergeEnabled;
    this.detectedJunitEngine = detectedJunitEngine;
    this.junitEngineRecommendedVersion = junitEngineRecommendedVersion;
    this.buildTool = buildTool;
  }

  static BaseMessageSamples samples() {
    // Every sample reports the same detected engine at 5.2.0 and varies the merge flag, the build
    // tool and the passed JUnit version.
    Dependency jupiterEngine =
        TestDependencies.jupiterEngineDependency.withVersion(new Semver("5.2.0"));
    // The (Semver) casts below are needed because a bare null would match both four-argument
    // constructors, the Semver one and the Dependency one, and the call would be ambiguous.
    return BaseMessageSamples.builder()
        .addSample(
            "Jupiter engine 5.2, with merge",
            new JunitJupiterEngineNotSupportedMessage(
                true, jupiterEngine, (Semver) null, BuildTool.MAVEN))
        .addSample(
            "Jupiter engine 5.2, without merge",
            new JunitJupiterEngineNotSupportedMessage(
                false, jupiterEngine, (Semver) null, BuildTool.MAVEN))
        .addSample(
            "Jupiter engine 5.2, with existing api",
            new JunitJupiterEngineNotSupportedMessage(
                false, jupiterEngine, new Semver("5.7.0"), BuildTool.GRADLE))
        .addSample(
            "Jupiter engine 5.2, gradle",
            new JunitJupiterEngineNotSupportedMessage(
                false, jupiterEngine, (Semver) null, BuildTool.GRADLE))
        .addSample(
            "Jupiter engine 5.2, ant",
            new JunitJupiterEngineNotSupportedMessage(
                false, jupiterEngine, (Semver) null, BuildTool.ANT))
        .addSample(
            "Jupiter engine 5.2, unidentified",
            new JunitJupiterEngineNotSupportedMessage(
                false, jupiterEngine, (Semver) null, BuildTool.UNKNOWN))
        .build();
  }

  @Override
  public List<RefactoringPrimitive> getRefactorings() {
    // Yields a single primitive that moves the build from the detected dependency to the
    // recommended one under the stored build tool.
    return Collections.singletonList(
        new AdjustDependencyPrimitive(
            detectedJunitEngine, junitEngineRecommendedVersion, buildTool));
  }
}
