/*
 * Environment message for a Mockito initialization failure, holding the quoted lines, the build
 * tool and the cause. It always recommends the BYTE_BUDDY catalog dependency at the configured
 * version and offers no refactoring.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyCatalog;
import com.zalviren.cover.message.BaseMessageSamples;
import com.zalviren.cover.message.refactoring.NotRefactorable;
import com.zalviren.cover.utils.CoverConfiguration;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class MockitoInitializationMessage extends EnvironmentMessage implements NotRefactorable {

  public final List<String> quotes;
  public final BuildTool buildTool;
  /**
   * Not a constructor parameter, so each instance gets the dependency built from
   * CoverConfiguration.bytebuddyRecommendedVersion.
   */
  public final Dependency recommendedDependency =
      DependencyCatalog.BYTE_BUDDY.makeDependency(CoverConfiguration.bytebuddyRecommendedVersion);

  public MockitoInitializationMessage(
      @JsonProperty("message") List<String> quotes,
      @JsonProperty("cause") Throwable cause,
      @JsonProperty("buildTool") BuildTool buildTool) {
    // The quotes list is bound to the JSON property message, not quotes, and is stored as given.
    this.quotes = quotes;
    this.buildTool = buildTool;
    // initCause stores both the raw throwable and its serializable form, unwrapping an
    // InvocationTargetException first; a null cause leaves no serialized cause.
    this.initCause(cause);
  }

  static BaseMessageSamples samples() {
    // Eight samples cover the Maven, Ant, Gradle and unknown build tools. Each tool appears once
    // with three quoted lines, one of them empty, and once with an empty list, and every sample
    // has a bare RuntimeException as its cause.
    return BaseMessageSamples.builder()
        .addSample(
            "Sample with Maven build system and quotes",
            new MockitoInitializationMessage(
                Arrays.asList(
                    "Hello World!",
                    "",
                    "Here's Mockito's excuse for not initializing correctly..."),
                new RuntimeException(),
                BuildTool.MAVEN))
        .addSample(
            "Sample with Ant build system and quotes",
            new MockitoInitializationMessage(
                Arrays.asList(
                    "Hello World!",
                    "",
                    "Here's Mockito's excuse for not initializing correctly..."),
                new RuntimeException(),
                BuildTool.ANT))
        .addSample(
            "Sample with Gradle build system and quotes",
            new MockitoInitializationMessage(
                Arrays.asList(
                    "Hello World!",
                    "",
                    "Here's Mockito's excuse for not initializing correctly..."),
                new RuntimeException(),
                BuildTool.GRADLE))
        .addSample(
            "Sample with Unknwon build system and quotes",
            new MockitoInitializationMessage(
                Arrays.asList(
                    "Hello World!",
                    "",
                    "Here's Mockito's excuse for not initializing correctly..."),
                new RuntimeException(),
                BuildTool.UNKNOWN))
        .addSample(
            "Sample with Maven build system",
            new MockitoInitializationMessage(
                Collections.emptyList(), new RuntimeException(), BuildTool.MAVEN))
        .addSample(
            "Sample with Gradle build system",
            new MockitoInitializationMessage(
                Collections.emptyList(), new RuntimeException(), BuildTool.GRADLE))
        .addSample(
            "Sample with Ant build system",
            new MockitoInitializationMessage(
                Collections.emptyList(), new RuntimeException(), BuildTool.ANT))
        .addSample(
            "Sample with Unknown build system",
            new MockitoInitializationMessage(
                Collections.emptyList(), new RuntimeException(), BuildTool.UNKNOWN))
        .build();
  }
}
