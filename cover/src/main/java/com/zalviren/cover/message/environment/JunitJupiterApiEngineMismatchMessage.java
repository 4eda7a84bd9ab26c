/*
 * Reports that the JUnit Jupiter API and Engine versions do not match, holding a recommended API
 * dependency, a recommended engine dependency and the build tool. One constructor takes all three
 * values directly, for JSON; the other derives both dependencies from one dependency's version so
 * they always share it. The fallback text appends the recommended API dependency.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.ShouldBeRefactorable;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class JunitJupiterApiEngineMismatchMessage extends EnvironmentMessage
    implements ShouldBeRefactorable {

  public final Dependency recommendedApi;
  public final Dependency recommendedEngine;
  public final BuildTool buildTool;

  /**
   * Takes all three fields as given, with keys recommendedApi, recommendedEngine and buildTool, so
   * API and engine versions are not forced to agree.
   */
  @Deprecated
  public JunitJupiterApiEngineMismatchMessage(
      @JsonProperty("recommendedApi") Dependency recommendedApi,
      @JsonProperty("recommendedEngine") Dependency recommendedEngine,
      @JsonProperty("buildTool") BuildTool buildTool) {
    this.recommendedApi = recommendedApi;
    this.recommendedEngine = recommendedEngine;
    this.buildTool = buildTool;
  }

  public JunitJupiterApiEngineMismatchMessage(
      Dependency recommendedJunit, BuildTool buildTool) {
    // Only the version of recommendedJunit is used and its own type is ignored, so passing an
    // engine dependency, as the samples do, still yields a Jupiter API dependency at that version.
    this.recommendedApi =
        DependencyType.JUNIT_JUPITER_API.makeDependency(recommendedJunit.getVersion());
    this.recommendedEngine =
        DependencyType.JUNIT_JUPITER_ENGINE.makeDependency(recommendedJunit.getVersion());
    this.buildTool = buildTool;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "JUnit Jupiter API and Engine versions are mismatched. "
        + "Please ensure your engine version "
        + "corresponds to your API version:"
        + recommendedApi;
  }

  static BaseMessageSamples samples() {
    Dependency recommendedEngine = CommonsDefaults.JUNIT_JUPITER_DEPENDENCY_TO_DETECT;
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Gradle build system",
            new JunitJupiterApiEngineMismatchMessage(recommendedEngine, BuildTool.GRADLE))
        .addSample(
            "Sample with Maven build system",
            new JunitJupiterApiEngineMismatchMessage(recommendedEngine, BuildTool.MAVEN))
        .addSample(
            "Sample with Unknown build system",
            new JunitJupiterApiEngineMismatchMessage(recommendedEngine, BuildTool.UNKNOWN))
        .build();
  }
}
