/*
 * Maps test framework names and version strings to enum entries. Each entry carries a lookup key,
 * a display label, a supported flag and the annotation class names for per-test setup and
 * teardown. parse tries the JUnit pattern first and the TestNG pattern second, each against the
 * whole string. parseJunit then classifies by major and minor number, while parseTestNG compares a
 * loose semantic version against bounds from DefaultConfiguration. parseUserSpecification catches
 * exact short names before falling back to parse, and wraps the result in a set.
 */
package com.zalviren.cover.commons.framework;

import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.utils.DefaultConfiguration;
import com.vdurmont.semver4j.Semver;
import com.vdurmont.semver4j.SemverException;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * A test framework option, with the annotations used for its per-test setup and teardown.
 */
public enum TestFrameworkSetting {

  // Both JUnit 4 entries share the key "junit-4".
  JUnit4point7to12("junit-4",
      "one of JUnit " + DefaultConfiguration.JUNIT4_SUPPORTED_LOWER_VERSION.getValue()
          + "-" +  DefaultConfiguration.JUNIT4_SUPPORTED_UPPER_VERSION.getValue(),
      true,
      Optional.of(new ClassName("org.junit", "Before")),
      Optional.of(new ClassName("org.junit", "After"))),
  JUnit4point13("junit-4",
      "JUnit " +  DefaultConfiguration.JUNIT4_13_SUPPORTED_LOWER_VERSION.getValue(),
      true,
      Optional.of(new ClassName("org.junit", "Before")),
      Optional.of(new ClassName("org.junit", "After"))),
  JUnitJupiter5(
      "junit-5",
      "JUnit Jupiter 5",
      true,
      Optional.of(new ClassName("org.junit.jupiter.api", "BeforeEach")),
      Optional.of(new ClassName("org.junit.jupiter.api", "AfterEach"))),
  /**
   * The label names the version one minor below the lowest supported JUnit 4 version, and one
   * minor above the highest 4.13 version, using Semver's withIncMinor.
   */
  JUnit_Unsupported("junit-unsupported",
      DefaultConfiguration.JUNIT4_SUPPORTED_LOWER_VERSION.withIncMinor(-1).getValue()
          + " and older, or " + DefaultConfiguration.JUNIT4_13_SUPPORTED_UPPER_VERSION
          .withIncMinor()
          .getValue() + " or newer",
      false,
      Optional.empty(),
      Optional.empty()),
  /**
   * parseJunit returns this for a Jupiter minor below the supported lower bound, as well as for
   * one above the upper bound.
   */
  JUnitJupiter_Unsupported("junit-5-unsupported",
      "JUnit Jupiter " + DefaultConfiguration.JUNIT_JUPITER5_SUPPORTED_UPPER_VERSION
          .withIncMinor()
          .getValue() + " or newer",
      false,
      Optional.empty(),
      Optional.empty()),

  TestNG("testng",
      "TestNG",
      true,
      Optional.of(new ClassName("org.testng.annotations", "BeforeMethod")),
      Optional.of(new ClassName("org.testng.annotations", "AfterMethod"))),
  TestNG_Unsupported("testng-unsupported",
      "TestNG older than " + DefaultConfiguration.TESTNG_SUPPORTED_LOWER_VERSION.getValue()
          + ", or newer than " + DefaultConfiguration.TESTNG_SUPPORTED_UPPER_VERSION.getValue(),
      false,
      Optional.empty(),
      Optional.empty());

  private final String key;
  private final String label;
  private final boolean supported;
  /**
   * Empty for every unsupported entry and present for every supported one, so presence matches
   * isSupported.
   */
  private final Optional<ClassName> beforeMethodAnnotation;
  private final Optional<ClassName> afterMethodAnnotation;

  /**
   * This is the same entry parseJunit picks for a JUnit 4 string with no minor, such as "junit4".
   */
  public static final TestFrameworkSetting DEFAULT_TEST_FRAMEWORK_SETTING =
      JUnit4point7to12;

  TestFrameworkSetting(
      String key,
      String label,
      boolean supported,
      Optional<ClassName> beforeMethodAnnotation,
      Optional<ClassName> afterMethodAnnotation) {
    this.key = key;
    this.label = label;
    this.supported = supported;
    this.beforeMethodAnnotation = beforeMethodAnnotation;
    this.afterMethodAnnotation = afterMethodAnnotation;
  }

  public String key() {
    return key;
  }

  public String label() {
    return label;
  }

  public boolean isSupported() {
    return supported;
  }

  public Optional<ClassName> getBeforeMethodAnnotation() {
    return beforeMethodAnnotation;
  }

  public Optional<ClassName> getAfterMethodAnnotation() {
    return afterMethodAnnotation;
  }

  /**
   * Prints the label rather than the constant name.
   */
  @Override
  public String toString() {
    return label;
  }

  // regexp parsing
  private static final String JUNIT_VERSION_RE =
      "^junit-?(?<MajorVersion>3|4|(jupiter-api-)?5)"
          + "(?:[\\-.](?<MinorVersion>\\d+)(?:[\\-.].*)*)?";
  private static final String TESTNG_VERSION_RE = "^testng-?(?<Version>.*)$";
  private static final String MAJOR_GROUP_NAME = "MajorVersion";
  private static final String MINOR_GROUP_NAME = "MinorVersion";
  private static final String VERSION_GROUP_NAME = "Version";
  /**
   * Used with matches(), so the whole string must fit. For example, "junit-4.13.2" gives major "4"
   * and minor "13", with the trailing ".2" taken by the last group. CASE_INSENSITIVE lets
   * "JUnit-Jupiter-API-5" through, which is why the Jupiter major is compared with
   * equalsIgnoreCase.
   */
  private static final Pattern JUNIT_VERSION_PATTERN =
      Pattern.compile(JUNIT_VERSION_RE, Pattern.CASE_INSENSITIVE);
  /**
   * The Version group takes everything after "testng" and an optional hyphen, so "testng-7.4.0"
   * yields "7.4.0".
   */
  private static final Pattern TESTNG_VERSION_PATTERN =
      Pattern.compile(TESTNG_VERSION_RE, Pattern.CASE_INSENSITIVE);
  private static final String JUNIT_3_MAJOR_VERSION = "3";
  private static final String JUNIT_4_MAJOR_VERSION = "4";
  private static final String JUNIT_5_MAJOR_VERSION = "5";
  private static final String JUNIT_5_JUPITER_MAJOR_VERSION = "jupiter-api-5";

  /**
   * Try to parse the input {@code versionString} into a {@link TestFrameworkSetting}.
   *
   * @return an {@link Optional} of parse result.
   */
  public static Optional<TestFrameworkSetting> parse(@Nullable String versionString) {
    if (versionString == null || versionString.isEmpty()) {
      return Optional.empty();
    }

    // A string matching neither pattern, such as "spock-2", returns empty.
    Matcher junitMatcher = JUNIT_VERSION_PATTERN.matcher(versionString);
    if (junitMatcher.matches()) {
      return parseJunit(junitMatcher);
    }

    Matcher testNGMatcher = TESTNG_VERSION_PATTERN.matcher(versionString);
    if (testNGMatcher.matches()) {
      return parseTestNG(testNGMatcher);
    }

    return Optional.empty();
  }

  private static Optional<TestFrameworkSetting> parseJunit(Matcher junitMatcher) {
    String majorVersion = junitMatcher.group(MAJOR_GROUP_NAME);
    String minorVersion = junitMatcher.group(MINOR_GROUP_NAME);

    if (majorVersion.equals(JUNIT_3_MAJOR_VERSION)) {
      return Optional.of(JUnit_Unsupported);
    } else if (minorVersion == null) {
      // No minor version is specified, assign a default.
      if (majorVersion.equals(JUNIT_4_MAJOR_VERSION)) {
        return Optional.of(JUnit4point7to12);
      } else if (majorVersion.equals(JUNIT_5_MAJOR_VERSION)
          || majorVersion.equalsIgnoreCase(JUNIT_5_JUPITER_MAJOR_VERSION)) {
        return Optional.of(JUnitJupiter5);
      }
    } else {
      // The group holds only digits, but a number too long for int makes parseInt throw
      // NumberFormatException.
      int subVersion = Integer.parseInt(minorVersion);
      // JUnit4
      if (majorVersion.equals(JUNIT_4_MAJOR_VERSION)) {
        // The range check runs before the 4.13 check, so a minor above the 4.13 upper bound is
        // unsupported rather than JUnit4point13. In-range minors at or above the 4.13 lower bound
        // pick JUnit4point13, and the rest pick JUnit4point7to12.
        if (subVersion < DefaultConfiguration.JUNIT4_SUPPORTED_LOWER_VERSION.getMinor()
            || subVersion > DefaultConfiguration.JUNIT4_13_SUPPORTED_UPPER_VERSION
            .getMinor()) {
          return Optional.of(JUnit_Unsupported);
        } else if (subVersion
            >= DefaultConfiguration.JUNIT4_13_SUPPORTED_LOWER_VERSION.getMinor()) {
          return Optional.of(JUnit4point13);
        } else {
          return Optional.of(JUnit4point7to12);
        }
      } else if (majorVersion.equals(JUNIT_5_MAJOR_VERSION)
          || majorVersion.equalsIgnoreCase(JUNIT_5_JUPITER_MAJOR_VERSION)) {
        if (subVersion < DefaultConfiguration.JUNIT_JUPITER5_SUPPORTED_LOWER_VERSION.getMinor()
            || subVersion > DefaultConfiguration.JUNIT_JUPITER5_SUPPORTED_UPPER_VERSION
            .getMinor()) {
          return Optional.of(JUnitJupiter_Unsupported);
        }
        return Optional.of(JUnitJupiter5);
      }
    }
    return Optional.empty();
  }

  private static Optional<TestFrameworkSetting> parseTestNG(Matcher testNGMatcher) {
    String version = testNGMatcher.group(VERSION_GROUP_NAME);
    final Semver semver;
    try {
      // LOOSE accepts versions without all three numeric parts; any version it still rejects
      // returns empty rather than unsupported.
      semver = new Semver(version, Semver.SemverType.LOOSE);
    } catch (SemverException ex) {
      return Optional.empty();
    }

    // Both comparisons are strict, so a version equal to either bound counts as supported.
    if (semver.isGreaterThan(DefaultConfiguration.TESTNG_SUPPORTED_UPPER_VERSION)) {
      return Optional.of(TestNG_Unsupported);
    }
    if (semver.isLowerThan(DefaultConfiguration.TESTNG_SUPPORTED_LOWER_VERSION)) {
      return Optional.of(TestNG_Unsupported);
    }

    return Optional.of(TestNG);
  }

  /**
   * User specified framework setting.
   *
   * <p>Note: Allows short JUnit strings like "junit-4" rather than the
   * full label, useful for scripting.
   *
   * JUnit Jupiter 5 and TestNG also have short strings.
   *
   * @param versionString the user specified test framework information
   * @return set of {@link TestFrameworkSetting}s matching the user specification.
   */
  public static Optional<Set<TestFrameworkSetting>> parseUserSpecification(String versionString) {
    // Cases match with exact case. "JUnit4" misses them and goes through parse, which yields only
    // JUnit4point7to12, while "junit-4" yields both JUnit 4 entries. A null argument makes the
    // switch throw NullPointerException.
    switch (versionString) {
      case "junit-4":
      case "junit4":
        return Optional.of(EnumSet.of(JUnit4point7to12, JUnit4point13));
      case "junit-5":
      case "junit5":
        return Optional.of(EnumSet.of(JUnitJupiter5));
      case "testng":
        return Optional.of(EnumSet.of(TestNG));
      default:
        // An unparsable string stays empty; otherwise the single parsed entry becomes a
        // one-element set.
        return parse(versionString).map(EnumSet::of);
    }
  }
}
