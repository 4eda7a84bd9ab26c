/*
 * Reports that no usable test framework was found. It adds the list of framework settings that
 * were sought to the build tool and dependency list, which are passed on to
 * BaseMissingDependencyMessage. Jackson rebuilds all three from the "testFrameworks", "buildTool"
 * and "dependencies" keys, and the fallback text names only the frameworks.
 */
package com.zalviren.cover.message.environment;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.message.BaseMessageSamples;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Test framework not available. */
public class TestFrameworkNotAvailableMessage extends BaseMissingDependencyMessage {
  /**
   * Stored as given, so the caller's list is shared; its toString form becomes part of the
   * fallback text.
   */
  public final List<TestFrameworkSetting> testFrameworks;

  public TestFrameworkNotAvailableMessage(
      @JsonProperty("testFrameworks") List<TestFrameworkSetting> testFrameworks,
      @JsonProperty("buildTool") BuildTool buildTool,
      @JsonProperty("dependencies") List<Dependency> dependencies) {
    // The build tool and dependencies go to the base class constructor; this class keeps no field
    // of its own for them.
    super(buildTool, dependencies);
    this.testFrameworks = testFrameworks;
  }

  @Override
  @JsonIgnore
  public String getFallbackMessage() {
    return "Can't find test framework " + testFrameworks;
  }

  /**
   * The samples pair Gradle with one framework, Maven with two, and an unknown build tool with
   * empty framework and dependency lists; the first two use the fake example dependencies.
   */
  static BaseMessageSamples samples() {
    return BaseMessageSamples.builder()
        .addSample("Sample with Gradle build system",
            new TestFrameworkNotAvailableMessage(
                Collections.singletonList(TestFrameworkSetting.JUnitJupiter5),
                BuildTool.GRADLE,
                Arrays.asList(
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("1.2.3.4")),
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY_TWO.makeDependency(
                        new Semver("1.2.3.4")))))
        .addSample("Sample with Maven build system",
            new TestFrameworkNotAvailableMessage(
                Arrays.asList(TestFrameworkSetting.JUnit4point7to12, TestFrameworkSetting.JUnit4point13),
                BuildTool.MAVEN,
                Arrays.asList(
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY.makeDependency(new Semver("1.2.3.4")),
                    DependencyType.FAKE_EXAMPLE_DEPENDENCY_TWO.makeDependency(
                        new Semver("1.2.3.4")))))
        .addSample("Sample with Unknown build system",
            new TestFrameworkNotAvailableMessage(
                Collections.emptyList(), BuildTool.UNKNOWN, Collections.emptyList()))
        .build();
  }
}
