/*
 * Picks the testing framework that generated tests will use and records it as the
 * selected-framework fact, or records an error explaining why none could be chosen. The
 * constructor fills four maps keyed by framework setting: the dependency fact, the can-run-tests
 * fact, the feature to publish and the test annotation to count. detect reads the build facts,
 * turns each detected dependency version into a framework setting, and follows one of two paths.
 * If several supported frameworks are present and none is configured, it ranks them. Otherwise it
 * walks fixed per-framework checks that honour any user configuration, and finally reports a
 * configured-but-absent, unsupported or missing framework.
 */
package com.zalviren.cover.detector;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_TESTING_FRAMEWORK;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_STRICT_MODE;
import static com.zalviren.cover.commons.framework.TestFrameworkSetting.JUnit4point13;
import static com.zalviren.cover.commons.framework.TestFrameworkSetting.JUnit4point7to12;
import static com.zalviren.cover.commons.framework.TestFrameworkSetting.JUnitJupiter5;
import static com.zalviren.cover.commons.framework.TestFrameworkSetting.TestNG;
import static com.zalviren.cover.config.ConfigurationKeys.BUILD_SYSTEM_NAME;
import static com.zalviren.cover.config.ConfigurationKeys.SELECTED_JAVA_VERSION;
import static com.zalviren.cover.config.ConfigurationKeys.TESTING_FRAMEWORK;
import static com.zalviren.cover.config.ConfigurationKeys.TESTING_FRAMEWORK_JUNIT;
import static com.zalviren.cover.config.ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API;
import static com.zalviren.cover.config.ConfigurationKeys.TESTING_FRAMEWORK_TESTNG_API;
import static com.zalviren.cover.config.ConfigurationKeys.TESTS_EXECUTE_WITH_JUNIT;
import static com.zalviren.cover.config.ConfigurationKeys.TESTS_EXECUTE_WITH_JUNIT_JUPITER;
import static com.zalviren.cover.config.ConfigurationKeys.TESTS_EXECUTE_WITH_TESTNG;
import static com.zalviren.cover.config.ConfigurationKeys.USER_CODE_INFORMATION;

import com.zalviren.analysis.AnalysisBackend;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.config.SpringCompatibility;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.detector.FactNotUserSuppliedMessage;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;
import com.zalviren.cover.message.environment.DependencyIncompatibleWithJavaMessage;
import com.zalviren.cover.message.environment.MissingDependencyMessage;
import com.zalviren.cover.message.environment.TestFrameworkAmbiguousMessage;
import com.zalviren.cover.message.environment.TestFrameworkNotAvailableMessage;
import com.zalviren.cover.message.environment.UnsupportedDependencyMessage;
import com.zalviren.cover.utils.VersionConstants;
import com.vdurmont.semver4j.Semver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;

/**
 * Detector to work out what testing framework to use for
 * building tests.
 *
 * If several supported frameworks are present and none is configured, strict mode reports them as ambiguous;
 * otherwise one is chosen by which frameworks can run tests and by the number of existing tests for each.
 */
public class TestingFrameworkDetector extends AbstractDetector {
  private static final Logger logger = LoggerFactory.getLogger(TestingFrameworkDetector.class);

  /**
   * The four maps share the same keys, all written together by register, so a setting found in one
   * map is found in every map; detect relies on this when it filters with dependencies and then
   * looks up the other three.
   */
  private final Map<TestFrameworkSetting, Fact<Dependency>> dependencies = new LinkedHashMap<>();
  /**
   * Read with orElse(false) in detect, so a fact that is absent or holds an error counts as unable
   * to run tests.
   */
  private final Map<TestFrameworkSetting, Fact<Boolean>> canRunTests = new LinkedHashMap<>();
  private final Map<TestFrameworkSetting, Feature> features = new LinkedHashMap<>();
  /**
   * The class counted through the analysis backend to rank tied candidates by how many existing
   * tests already use that framework.
   */
  private final Map<TestFrameworkSetting, ClassName> annotations = new LinkedHashMap<>();

  /**
   * Declares the single produced fact and every fact read in detect, then registers the four
   * framework settings that the ranking path can choose between.
   */
  public TestingFrameworkDetector() {
    super(builder()
        .produces(CommonsFacts.SELECTED_TESTING_FRAMEWORK)
        // each may hold an error (not specified, not detected, not run), which detect handles
        .uses(
            TESTING_FRAMEWORK,
            TESTING_FRAMEWORK_JUNIT,
            TESTING_FRAMEWORK_JUNIT_JUPITER_API,
            TESTING_FRAMEWORK_TESTNG_API,
            TESTS_EXECUTE_WITH_JUNIT,
            TESTS_EXECUTE_WITH_JUNIT_JUPITER,
            TESTS_EXECUTE_WITH_TESTNG
        )
        .uses(
            BUILD_SYSTEM_NAME,
            SELECTED_JAVA_VERSION,
            SPECIFIED_STRICT_MODE,
            USER_CODE_INFORMATION));

    register(TestNG, TESTING_FRAMEWORK_TESTNG_API, TESTS_EXECUTE_WITH_TESTNG, Feature.TESTING_FRAMEWORK_TESTNG,
        ClassName.ofString("org.testng.annotations.Test"));
    // Both JUnit 4 settings share the JUnit dependency fact, the run-tests fact and the
    // org.junit.Test annotation, so when both are candidates they always get the same usage count
    // and the tie-break order decides between them.
    register(JUnit4point7to12, TESTING_FRAMEWORK_JUNIT, TESTS_EXECUTE_WITH_JUNIT, Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12,
        ClassName.ofString("org.junit.Test"));
    register(JUnit4point13, TESTING_FRAMEWORK_JUNIT, TESTS_EXECUTE_WITH_JUNIT, Feature.TESTING_FRAMEWORK_JUNIT4_13,
        ClassName.ofString("org.junit.Test"));
    register(JUnitJupiter5, TESTING_FRAMEWORK_JUNIT_JUPITER_API, TESTS_EXECUTE_WITH_JUNIT_JUPITER, Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5,
        ClassName.ofString("org.junit.jupiter.api.Test"));
  }

  /**
   * Writes one entry into each of the four maps under the same key; registering a setting a second
   * time would overwrite all four entries.
   */
  private void register(TestFrameworkSetting t, Fact<Dependency> d, Fact<Boolean> a, Feature f, ClassName aType) {
    this.dependencies.put(t, d);
    this.canRunTests.put(t, a);
    this.features.put(t, f);
    this.annotations.put(t, aType);
  }

  /**
   * Gets the recommended TestNG {@code Dependency} instance based upon the provided {@code JavaVersion}.
   *
   * @param jdkVersion the {@code JavaVersion} of the JDK which is running during execution.
   * @return the recommended TestNG {@code Dependency} instance according to the supplied {@code JavaVersion}.
   */
  private static Dependency recommendedDependency(JavaVersion jdkVersion) {
    // Example: a major version of 9 gets the JDK 8 dependency, while 11, or anything below 8 such
    // as 7, falls to the else branch and gets the general TestNG recommendation.
    final Dependency recommendedTestNgDependency;
    if (jdkVersion.getMajorVersion() >= 8 && jdkVersion.getMajorVersion() < 11) {
      // Java 8 to 10 get a dedicated TestNG dependency version
      recommendedTestNgDependency = CommonsDefaults.TESTNG_RECOMMENDED_DEPENDENCY_FOR_JDK_8;
    } else {
      recommendedTestNgDependency = CommonsDefaults.TESTNG_RECOMMENDED_DEPENDENCY;
    }
    return recommendedTestNgDependency;
  }

  @Override
  protected final void detect(Facts factContext, Object progress) {
    // Callers must pass a ProgressListener; any other type fails the cast with a
    // ClassCastException before detection starts.
    ProgressListener progressListener = (ProgressListener) progress;
    // Optional.get assumes the build system fact holds a value; it is passed into every error
    // message below so the message can refer to the project's build tool.
    BuildTool projectDependencies = BUILD_SYSTEM_NAME.getValue(factContext).get();

    // if user supplied config is malformed, log and suppress
    if (TESTING_FRAMEWORK.getError(factContext).isPresent()
        && !BaseException.messageInstanceOf(TESTING_FRAMEWORK.getError(factContext).get(), FactNotUserSuppliedMessage.class)) {
      // An error wrapping FactNotUserSuppliedMessage only means the user configured nothing, so
      // detection continues; any other error means a bad configuration, and the fact is skipped
      // rather than given an error.
      logger.debug("User specified framework has an error -> skipping remainder of framework detection");
      SELECTED_TESTING_FRAMEWORK.skip(factContext);
      return;
    }

    // Each of the three blocks leaves its Optional empty when the matching dependency was not
    // detected; otherwise the setting comes from parsing the prefix joined with the Semver
    // version.
    Optional<TestFrameworkSetting> junit4Opt = Optional.empty();
    if (TESTING_FRAMEWORK_JUNIT.getValue(factContext).isPresent()) {
      Semver version = TESTING_FRAMEWORK_JUNIT.getValue(factContext).get().getVersion();
      // For JUnit the parsed setting is compared later against JUnit4point7to12 and JUnit4point13,
      // so the version alone decides which JUnit 4 setting applies.
      junit4Opt = TestFrameworkSetting.parse("junit-" + version);
    }

    Optional<TestFrameworkSetting> junit5Opt = Optional.empty();
    if (TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(factContext).isPresent()) {
      Semver version = TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(factContext).get().getVersion();
      // The Jupiter API version is parsed with the same "junit-" prefix as JUnit 4; the checks
      // below accept it only when the result equals JUnitJupiter5.
      junit5Opt = TestFrameworkSetting.parse("junit-" + version);
    }

    Optional<TestFrameworkSetting> testNgOpt = Optional.empty();
    if (TESTING_FRAMEWORK_TESTNG_API.getValue(factContext).isPresent()) {
      Semver version = TESTING_FRAMEWORK_TESTNG_API.getValue(factContext).get().getVersion();
      testNgOpt = TestFrameworkSetting.parse("testng-" + version);
    }

    // The list keeps the order JUnit 4, Jupiter, TestNG and holds only supported settings; the
    // peek calls only log. This order is carried into the ambiguity message and into the lists
    // grouped by test count.
    List<TestFrameworkSetting> supportedFrameworks = Stream
        .of(junit4Opt, junit5Opt, testNgOpt)
        .filter(Optional::isPresent)
        .map(Optional::get)
        .peek(t -> logger.debug(t.name() + " is present"))
        .filter(TestFrameworkSetting::isSupported)
        .peek(t -> logger.debug(t.name() + " is supported"))
        .collect(Collectors.toCollection(ArrayList::new));
    // Empty when the user configured no framework; when present it may name several settings.
    final Optional<Set<TestFrameworkSetting>> configuredTestFramework = TESTING_FRAMEWORK.getValue(factContext);
    // The ranking path runs only when there is real ambiguity and no configuration; with a
    // configured set, control falls through to the per-framework checks, which honour it.
    if (supportedFrameworks.size() > 1 && !configuredTestFramework.isPresent()) {
      // Strict mode never guesses: it reports every supported candidate in one ambiguity error.
      if (SPECIFIED_STRICT_MODE.getValue(factContext).get()) {
        logger.debug("multiple supported test frameworks are present - can't pick one in STRICT MODE");
        SELECTED_TESTING_FRAMEWORK.setError(factContext, new TestFrameworkAmbiguousMessage(supportedFrameworks));
        return;
      }
      logger.debug("attempting to resolve ambiguous framework selection in RAMBO MODE");
      // Only settings registered in the constructor have map entries; without this filter,
      // canRunTests.get or features.get could return null for an unregistered setting.
      List<TestFrameworkSetting> knownFrameworks =
          supportedFrameworks.stream().filter(dependencies::containsKey)
              .collect(Collectors.toList());
      if (knownFrameworks.isEmpty()) {
        String names = supportedFrameworks.stream().map(TestFrameworkSetting::name).collect(Collectors.joining(", "));
        logger.debug("none of the frameworks are known, " + names);
        SELECTED_TESTING_FRAMEWORK.setError(factContext, new TestFrameworkAmbiguousMessage(supportedFrameworks));
        assert false : "there are no known frameworks in " + names;
        return;
      }

      // Example: JUnit 4.13 and Jupiter are both supported but only the Jupiter run-tests fact is
      // true, so Jupiter is selected at once without counting tests.
      List<TestFrameworkSetting> runnable = knownFrameworks.stream()
          .filter(t -> canRunTests.get(t).getValue(factContext).orElse(false))
          .collect(Collectors.toList());
      if (runnable.size() == 1) {
        TestFrameworkSetting framework = runnable.get(0);
        logger.debug("there was a single framework that can run tests, selecting " + framework.name());
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, features.get(framework));
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, dependencies.get(framework).getValue(factContext).get()));
        return;
      }

      // Two or more runnable frameworks stay as they are; zero falls back to every known candidate
      // so the count ranking still has something to rank.
      if (runnable.isEmpty()) {
        // none of the frameworks can run tests, we don't know what to pick
        logger.debug("none of the frameworks can run tests, carrying on with all known candidates");
        runnable.addAll(knownFrameworks);
      }

      AnalysisBackend backend = USER_CODE_INFORMATION.getValue(factContext).get();
      // Groups candidates by annotation usage count in a TreeMap and then reverses it, so the
      // first entry holds the highest count. Example: Jupiter 12, TestNG 12, JUnit 4.13 3 gives
      // {12: [JUnitJupiter5, TestNG], 3: [JUnit4point13]}.
      NavigableMap<Long, List<TestFrameworkSetting>> byTestCount = new TreeMap<>(
          runnable.stream()
              .collect(Collectors.groupingBy(t -> backend.countUsages(annotations.get(t)))))
          .descendingMap();

      byTestCount
          .entrySet()
          .stream()
          .map(entry -> entry.getKey() + " tests with " + entry.getValue().stream().map(TestFrameworkSetting::name).collect(Collectors.joining(", ")))
          .forEach(logger::debug);

      // runnable is never empty here because knownFrameworks was not empty, so firstEntry always
      // returns an entry.
      Map.Entry<Long, List<TestFrameworkSetting>> winners = byTestCount.firstEntry();
      // A single framework with the highest count wins outright and its detected dependency is
      // reported as progress.
      if (winners.getValue().size() == 1) {
        TestFrameworkSetting framework = winners.getValue().get(0);
        logger.debug("the most popular candidate was " + framework + " with " + winners.getKey() + " existing tests");
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, features.get(framework));
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, dependencies.get(framework).getValue(factContext).get()));
        return;
      }

      // multiple frameworks have equal popularity
      List<TestFrameworkSetting> winnerFrameworks = winners.getValue();
      // Ties are broken by a fixed preference, Jupiter, then TestNG, then JUnit 4.7 to 4.12, then
      // JUnit 4.13; in the example above Jupiter beats TestNG.
      if (winnerFrameworks.contains(JUnitJupiter5)) {
        logger.debug("Jupiter test framework selected by default");
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, features.get(TestFrameworkSetting.JUnitJupiter5));
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, dependencies.get(TestFrameworkSetting.JUnitJupiter5).getValue(factContext).get()));
        return;
      }

      if (winnerFrameworks.contains(TestNG)) {
        logger.debug("TestNG test framework selected by default");
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, features.get(TestFrameworkSetting.TestNG));
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, dependencies.get(TestFrameworkSetting.TestNG).getValue(factContext).get()));
        return;
      }

      if (winnerFrameworks.contains(JUnit4point7to12)) {
        logger.debug("JUnit 4.7 - JUnit 4.12 test framework selected by default");
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, features.get(TestFrameworkSetting.JUnit4point7to12));
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, dependencies.get(TestFrameworkSetting.JUnit4point7to12).getValue(factContext).get()));
        return;
      }

      if (winnerFrameworks.contains(JUnit4point13)) {
        logger.debug("JUnit 4.13 test framework selected by default");
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, features.get(TestFrameworkSetting.JUnit4point13));
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, dependencies.get(TestFrameworkSetting.JUnit4point13).getValue(factContext).get()));
        return;
      }

      // Every candidate here came from knownFrameworks, whose members are exactly the four
      // registered settings, so one of the four checks above returns first.
      assert false : "We shouldn't ever get here -- one of the testing frameworks MUST have been selected by now.";

      return;
    }

    // The checks run in the order JUnit 4.7 to 4.12, JUnit 4.13, Jupiter, TestNG, and the first
    // present framework that is unconfigured or in the configured set wins. Example: with TestNG
    // configured and both JUnit 4.12 and TestNG present, the JUnit checks fail their contains test
    // and TestNG is chosen.
    if (junit4Opt.isPresent() && JUnit4point7to12.equals(junit4Opt.get())) {
      if (!configuredTestFramework.isPresent() || configuredTestFramework.get().contains(JUnit4point7to12)) {
        logger.debug("JUnit 4 is present and it's between 4.7 to 4.12, and either it's not been specified by the user or it is the same as the version the user specified");
        // The progress message carries the detected JUnit dependency itself, not a recommended
        // one.
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, Feature.TESTING_FRAMEWORK_JUNIT4_7_TO_12);
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, TESTING_FRAMEWORK_JUNIT.getValue(factContext).get()));
        return;
      }
    }

    if (junit4Opt.isPresent() && JUnit4point13.equals(junit4Opt.get())) {
      if (!configuredTestFramework.isPresent() || configuredTestFramework.get().contains(JUnit4point13)) {
        logger.debug("JUnit 4 is present it's version 4.13, and either it's not been specified by the user or it is the same as the version the user specified");
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, Feature.TESTING_FRAMEWORK_JUNIT4_13);
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, TESTING_FRAMEWORK_JUNIT.getValue(factContext).get()));
        return;
      }
    }

    if (junit5Opt.isPresent() && JUnitJupiter5.equals(junit5Opt.get())) {
      if (!configuredTestFramework.isPresent() || configuredTestFramework.get().contains(JUnitJupiter5)) {
        logger.debug("JUnit 5 is present and either it's not been specified by the user or it is the same as the version the user specified");
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5);
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(factContext).get()));
        return;
      }
    }

    if (testNgOpt.isPresent() && TestNG.equals(testNgOpt.get())) {
      if (!configuredTestFramework.isPresent() || configuredTestFramework.get().contains(TestNG)) {
        logger.debug("TestNG is present and either it's not been specified by the user or it is the same as the version the user specified");
        // TestNG gets an extra check against the running JDK before it can be selected.
        Dependency testNg = TESTING_FRAMEWORK_TESTNG_API.getValue(factContext).get();

        JavaVersion javaVersion = SELECTED_JAVA_VERSION.getValue(factContext).get();

        final Semver maxVersion;
        // Major versions 8, 9 and 10 get the JDK 8 ceiling. Every other major version uses the
        // general maximum.
        switch (javaVersion.getMajorVersion()) {

          case 8:
          case 9:
          case 10:
            maxVersion = VersionConstants.TESTNG_MAX_VERSION_FOR_JDK_8;
            break;
          default:
            maxVersion = VersionConstants.TESTNG_MAX_VERSION;
            break;
        }

        // Example: on major version 17 the general maximum applies, and a TestNG version above it
        // produces an incompatibility error. Major versions 8 to 10 use the same ranges here as
        // recommendedDependency, so the ceiling and the suggested dependency match.
        if (testNg.getVersion().isGreaterThan(maxVersion)) {
          logger.debug("The TestNG version isn't compatible with the JDK we're running");
          SELECTED_TESTING_FRAMEWORK.setError(factContext, new DependencyIncompatibleWithJavaMessage(
              TESTING_FRAMEWORK_TESTNG_API.getValue(factContext).get(),
              recommendedDependency(SELECTED_JAVA_VERSION.getValue(factContext).get()),
              SELECTED_JAVA_VERSION.getValue(factContext).get(),
              projectDependencies,
              true));
          return;
        }

        // Reached only when the TestNG version is within the ceiling for the selected Java
        // version.
        SELECTED_TESTING_FRAMEWORK.setValue(factContext, Feature.TESTING_FRAMEWORK_TESTNG);
        progressListener.reportProgress(
            SELECTED_TESTING_FRAMEWORK,
            new TestingFrameworkDetectorMessage(true, TESTING_FRAMEWORK_TESTNG_API.getValue(factContext).get()));
        return;
      }
    }

    // The user asked for at least one supported framework that was not found or did not match the
    // checks above, so the error names the configured set and suggests a dependency to add.
    if (configuredTestFramework.isPresent() && configuredTestFramework.get().stream().anyMatch(TestFrameworkSetting::isSupported)) {
      logger.debug("User specified testing framework is not present but is supported");
      // The list copy is passed to the error message, while the set below is used for the
      // membership checks.
      List<TestFrameworkSetting> configuredFrameworks = new ArrayList<>(configuredTestFramework.get());
      Set<TestFrameworkSetting> configured = configuredTestFramework.get();
      JavaVersion javaVersion = SELECTED_JAVA_VERSION.getValue(factContext).get();
      // recommend a dependency that provides the configured framework
      Dependency recommended = SpringCompatibility.resolveVersion(factContext, CommonsDefaults.TESTING_FRAMEWORK_RECOMMENDED_DEPENDENCY);
      if (configured.contains(JUnitJupiter5)) {
        recommended = CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY;
      } else if (configured.contains(JUnit4point7to12)) {
        recommended = DependencyType.JUNIT.makeDependency(VersionConstants.JUNIT4_7_TO_12_RECOMMENDED_VERSION);
      } else if (configured.contains(JUnit4point13)) {
        recommended = CommonsDefaults.JUNIT_RECOMMENDED_DEPENDENCY;
      } else if (configured.contains(TestNG)) {
        recommended = recommendedDependency(javaVersion);
      }
      SELECTED_TESTING_FRAMEWORK.setError(factContext, new TestFrameworkNotAvailableMessage(
          configuredFrameworks,
          projectDependencies,
          Collections.singletonList(recommended)));
      return;
    }

    // Nothing has been selected and no supported framework was configured, so an unsupported
    // detected version is reported, checked in the order TestNG, JUnit 4, Jupiter; only the first
    // one found is reported, with a suggested replacement.
    if (testNgOpt.isPresent() && !testNgOpt.get().isSupported()) {
      logger.debug("TestNG is not supported");
      SELECTED_TESTING_FRAMEWORK.setError(factContext, new UnsupportedDependencyMessage(
          projectDependencies,
          TESTING_FRAMEWORK_TESTNG_API.getValue(factContext).get(),
          recommendedDependency(SELECTED_JAVA_VERSION.getValue(factContext).get())));
      return;
    }

    // The replacement suggested for an unsupported JUnit 4 is the JUnit 4.13 recommendation,
    // whichever JUnit 4 version was detected.
    if (junit4Opt.isPresent() && !junit4Opt.get().isSupported()) {
      logger.debug("JUnit4 is not supported");
      SELECTED_TESTING_FRAMEWORK.setError(factContext, new UnsupportedDependencyMessage(
          projectDependencies,
          TESTING_FRAMEWORK_JUNIT.getValue(factContext).get(),
          CommonsDefaults.JUNIT_RECOMMENDED_DEPENDENCY));
      return;
    }

    if (junit5Opt.isPresent() && !junit5Opt.get().isSupported()) {
      logger.debug("JUnit5 is not supported");
      SELECTED_TESTING_FRAMEWORK.setError(factContext, new UnsupportedDependencyMessage(
          projectDependencies,
          TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(factContext).get(),
          CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY));
      return;
    }

    // Reached when no earlier check set a value or error, for example when no framework dependency
    // was detected at all; the suggested dependency goes through
    // SpringCompatibility.resolveVersion, as the configured-framework fallback above does.
    logger.debug("Missing testing framework");
    SELECTED_TESTING_FRAMEWORK.setError(factContext, new MissingDependencyMessage(
        projectDependencies,
        Collections.singletonList(SpringCompatibility.resolveVersion(factContext, CommonsDefaults.TESTING_FRAMEWORK_RECOMMENDED_DEPENDENCY))));
  }
}
