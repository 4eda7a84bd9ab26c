/*
 * Derives the JUnit Platform launcher version that pairs with a detected JUnit Jupiter engine,
 * either from text lines such as build-tool dependency listings or from an already parsed engine
 * dependency. Both paths reject engine milestones 5.0.0-M1 to M3 with a BaseException naming the
 * build tool. Otherwise they map the engine version to the launcher line, by setting the major
 * number to 1 or by lowering it by four.
 */
package com.zalviren.cover.commons.dependency.detector;

import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.environment.JunitJupiterEngineIncompatibleMessage;
import com.zalviren.cover.message.environment.JunitJupiterEngineNotFoundMessage;
import com.vdurmont.semver4j.Semver;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class JUnitPlatformLauncherVersionComputation {

  /**
   * Group 1 captures a single major digit and group 2 the rest, up to a colon or space; for
   * "org.junit.jupiter:junit-jupiter-engine:jar:5.7.0:test" they are "5" and "7.0".
   */
  public static final String JUNIT_ENGINE_VERSION_REGEX =
      "^.*org.junit.jupiter:junit-jupiter-engine:(?:jar:)?(\\d)\\.([-\\w.]*?)(?:[: ].*)?$";

  /*
   * versions <  5.0.0-M4              ->  incompatible
   * versions == 5.0.0-M4              ->  1.0.0-M4
   * versions == 5.0.0-M5              ->  1.0.0-M5
   * versions == 5.0.0-M6              ->  1.0.0-M6
   * versions == 5.x.y                 ->  1.x.y
   * */
  public static String chooseJUnitLauncherVersion(List<String> lines, BuildTool buildTool) {
    Pattern pattern = Pattern.compile(JUNIT_ENGINE_VERSION_REGEX);
    // Only the first matching line counts, and no match at all throws the not-found message.
    Optional<Matcher> junitEngineVersionMatcher =
        lines.stream().map(pattern::matcher).filter(Matcher::matches).findFirst();
    if (!junitEngineVersionMatcher.isPresent()) {
      throw new BaseException(new JunitJupiterEngineNotFoundMessage(buildTool));
    }
    String junitEngineMajorNumber = junitEngineVersionMatcher.get().group(1);
    String junitEngineRest = junitEngineVersionMatcher.get().group(2);
    String junitEngineVersion = junitEngineMajorNumber + "." + junitEngineRest;

    List<String> incompatibleEngineVersions =
        Arrays.asList("5.0.0-M1", "5.0.0-M2", "5.0.0-M3");
    if (incompatibleEngineVersions.contains(junitEngineVersion)) {
      throw new BaseException(
          new JunitJupiterEngineIncompatibleMessage(
              createJunitDependencyFromDetected(new Semver(junitEngineVersion)), buildTool));
    }

    // The engine's text after the major digit is reused verbatim, so 5.7.0 gives "1.7.0" and
    // 5.0.0-M4 gives "1.0.0-M4".
    String junitLauncherMajor = "1";
    return junitLauncherMajor + "." + junitEngineRest;
  }

  /*
   * versions < 5.0.0  ->  nonexistent or incompatible
   * versions = 5.0.0  ->  1.0.0
   * versions = 5.1.0  ->  1.1.0
   * versions = N.x.x  ->  (N-4).x.x (where N >= 5)
   * */
  public static Semver chooseJUnitLauncherVersion(
      Dependency engineDependency, BuildTool buildTool) {
    List<Semver> incompatibleEngineVersions =
        Stream.of("5.0.0-M1", "5.0.0-M2", "5.0.0-M3").map(Semver::new).collect(Collectors.toList());
    if (incompatibleEngineVersions.stream()
        .anyMatch(engineDependency.getVersion()::isEquivalentTo)) {
      throw new BaseException(new JunitJupiterEngineIncompatibleMessage(engineDependency, buildTool));
    }
    // Subtracts four from the major part, so 5.3.1 becomes 1.3.1.
    return engineDependency.getVersion().withIncMajor(-4);
  }

  /**
   * Wraps a bare engine version as a Jupiter engine dependency for the incompatibility message.
   */
  public static Dependency createJunitDependencyFromDetected(Semver version) {
    return DependencyType.JUNIT_JUPITER_ENGINE.makeDependency(version);
  }
}
