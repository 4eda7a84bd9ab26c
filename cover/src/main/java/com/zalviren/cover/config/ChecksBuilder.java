package com.zalviren.cover.config;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Configuration;
import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.command.CommandEnvironment;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.dependencyrules.FactNotDetectedRecommendation;
import com.zalviren.cover.dependencyrules.FrameworkDetectionSkippedRecommendation;
import com.zalviren.cover.dependencyrules.JavaEEVersionRecommendation;
import com.zalviren.cover.dependencyrules.JunitJupiterRule;
import com.zalviren.cover.dependencyrules.MockitoConstructionRecommendation;
import com.zalviren.cover.dependencyrules.MockitoExtensionRule;
import com.zalviren.cover.dependencyrules.MockitoFrameworkRule;
import com.zalviren.cover.dependencyrules.MockitoInitializationRule;
import com.zalviren.cover.dependencyrules.MockitoInlineRecommendation;
import com.zalviren.cover.dependencyrules.RecommendationRule;
import com.zalviren.cover.dependencyrules.RecommendedFactsRule;
import com.zalviren.cover.dependencyrules.SpecifiedFactsRecommendation;
import com.zalviren.cover.dependencyrules.SpringBootStarterWebfluxRule;
import com.zalviren.cover.dependencyrules.SpringBootTestRule;
import com.zalviren.cover.dependencyrules.SpringBootTestRule2;
import com.zalviren.cover.dependencyrules.SpringBootVersionRule;
import com.zalviren.cover.dependencyrules.SpringCoreRule;
import com.zalviren.cover.dependencyrules.SpringProfilesRule;
import com.zalviren.cover.dependencyrules.SpringSecurityWebRule;
import com.zalviren.cover.dependencyrules.SpringTestRule;
import com.zalviren.cover.dependencyrules.SpringWebRule;
import com.zalviren.cover.detection.ClasspathDependencyDetector;
import com.zalviren.cover.detection.ClasspathMapBuilder;
import com.zalviren.cover.detection.DependencyVersionDetector;
import com.zalviren.cover.detection.DetectorBase;
import com.zalviren.cover.detection.JUnitDependencyDetector;
import com.zalviren.cover.detection.JavaEeVersionDetector;
import com.zalviren.cover.detection.JunitJupiterDetector;
import com.zalviren.cover.detection.JunitJupiterParamsDetector;
import com.zalviren.cover.detection.MockitoCompatibilityChecker;
import com.zalviren.cover.detection.MockitoConstructionMockingChecker;
import com.zalviren.cover.detection.MockitoDetector;
import com.zalviren.cover.detection.MockitoExtensionChecker;
import com.zalviren.cover.detection.MockitoInitializationChecker;
import com.zalviren.cover.detection.MockitoDetector2;
import com.zalviren.cover.detection.SpringProfilesDetector;
import com.zalviren.cover.detection.StrictModeSetter;
import com.zalviren.cover.detection.TestNgDetector;
import com.zalviren.cover.detection.TestOutputDirectoryConfigurer;
import com.zalviren.cover.detection.VersionResolver;
import com.zalviren.cover.detector.AbstractDetector;
import com.zalviren.cover.detector.MockitoConstructionRule;
import com.zalviren.cover.detector.TestingFrameworkDependencyChecker;
import com.zalviren.cover.detector.TestingFrameworkDetector;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Builder for checks and reports used to instantiate a {@link ConfigDetector}
 *
 * @param <Config> The type of configuration to create for the {@link ConfigDetector}.
 *                 See also {@link #loadConfiguration(Facts)}.
 */
public class ChecksBuilder<Config> {
   /**
    * Create a new {@link ChecksBuilder}
    *
    * @param environment   System environment helpers.
    * @param listener      Callback for progress and result reporting during checks and validation.
    * @param configFactory Factory method to create the {@code Config} object to return as a result.
    * @param reportFactory Reporting message text factory. (There is a default available see {@link #collectVersions(CommandEnvironment, Facts)}
    */
   public ChecksBuilder(
       final CommandEnvironment environment,
       final ProgressListener listener,
       final Function<Facts, Optional<Config>> configFactory,
       final BiFunction<CommandEnvironment, Facts, Map<String, String>> reportFactory) {
      // The arguments are stored as given, with no null checks. Every detector made by build
      // receives these same objects.
      this.environment = environment;
      this.listener = listener;
      this.configFactory = configFactory;
      this.reportFactory = reportFactory;
   }

   /** @return this, with the basic checks added. */
   protected ChecksBuilder<Config> withBasicChecks() {
      // Each with... method appends to the end of the three lists. The order in which a caller
      // chains these methods is therefore the order in which checks, reporters and validators
      // reach the detector.
      addCheck(new ClasspathMapBuilder());
      addCheck(new VersionResolver());
      return this;
   }

   /** @return this, with the build checks added. */
   protected ChecksBuilder<Config> withBuildChecks() {
      addCheck(new JUnitDependencyDetector());
      addCheck(new JunitJupiterDetector());
      addCheck(new JunitJupiterParamsDetector());
      addCheck(new TestNgDetector());

      addReporter(new TestingFrameworkDetector());

      addValidator(new JunitJupiterRule());
      addValidator(new FrameworkDetectionSkippedRecommendation());
      return this;
   }

   /** @return this, with the dependency checks added. */
   protected ChecksBuilder<Config> withDependencyChecks() {
      addCheck(new MockitoCompatibilityChecker());
      addCheck(new MockitoInitializationChecker());
      addCheck(new MockitoDetector2());
      addCheck(new MockitoDetector());
      addCheck(new MockitoConstructionMockingChecker());
      // This check gets its own new DependencyDetectors, not shared with the one made in
      // withFrameworkChecks.
      addCheck(new MockitoExtensionChecker(new DependencyDetectors()));

      addReporter(new MockitoConstructionRule());

      addValidator(new MockitoFrameworkRule());
      addValidator(new MockitoInitializationRule());
      addValidator(new MockitoInlineRecommendation());
      addValidator(new MockitoConstructionRecommendation());
      addValidator(new MockitoExtensionRule());
      return this;
   }

   /** @return this, with the framework checks added. */
   protected ChecksBuilder<Config> withFrameworkChecks() {
      addCheck(new JavaEeVersionDetector(new DependencyDetectors()));

      addValidator(new JavaEEVersionRecommendation());
      return this;
   }

   /** @return this, with the mocking checks added. */
   protected ChecksBuilder<Config> withMockingChecks() {
      addCheck(new DependencyVersionDetector());
      addCheck(new SpringProfilesDetector());
      addCheck(new ClasspathDependencyDetector());

      addReporter(new TestingFrameworkDependencyChecker());
      addReporter(new com.zalviren.cover.detector.SpringProfilesDetector());

      addValidator(new RecommendedFactsRule());
      addValidator(new SpringCoreRule());
      addValidator(new SpringWebRule());
      addValidator(new SpringSecurityWebRule());
      addValidator(new SpringBootVersionRule());
      addValidator(new SpringBootTestRule2());
      addValidator(new SpringTestRule());
      addValidator(new FactNotDetectedRecommendation());
      addValidator(new SpringProfilesRule());
      addValidator(new SpringBootTestRule());
      addValidator(new SpringBootStarterWebfluxRule());
      return this;
   }

   /**
    * Adds the check that configures the test output options, and its validation rule.
    *
    * @return this
    */
   protected final ChecksBuilder<Config> withFileOptions(
       final String outputDirectory,
       final String inplaceOutputDirectory,
       final Optional<String> testOutputDir,
       final Optional<Path> testOutputName,
       final ExistingFileBehavior existingFileBehavior) {
      // The options are passed through unchanged. Calling this twice adds both the check and the
      // SpecifiedFactsRecommendation validator twice, since nothing is deduplicated.
      addCheck(
          new TestOutputDirectoryConfigurer(
              outputDirectory,
              inplaceOutputDirectory,
              testOutputDir,
              testOutputName,
              existingFileBehavior));

      addValidator(new SpecifiedFactsRecommendation());
      return this;
   }

   /** @return A detector instance, ready for use. */
   public final ConfigDetector<Config> build() {
      // Each call passes the very list objects this builder holds, so several calls hand out the
      // same lists.
      return new ConfigDetector<>(
          environment, checks, reporters, validators, listener, configFactory, reportFactory);
   }

   /**
    * @param verbose The verbose flag handed to the added check.
    * @return this
    */
   public ChecksBuilder<Config> withVerbose(boolean verbose) {
      // Unlike the other with... methods, this is public and adds only a check, with no reporter
      // or validator.
      addCheck(new StrictModeSetter(verbose));
      return this;
   }

   /**
    * Add a detection step to this Detector instance configuration.
    *
    * @param check The detection step to add to this check instance.
    * @return An instance of this checks configuration.
    */
   public final ChecksBuilder<Config> addCheck(final DetectorBase check) {
      // Nothing is deduplicated: adding the same instance twice puts it in the list twice, and the
      // same holds for reporters and validators.
      checks.add(check);
      return this;
   }

   /**
    * Add a reporting step to this Detector instance configuration.
    *
    * @param reporter The reporting step to add to this check instance.
    * @return An instance of this checks configuration.
    */
   public final ChecksBuilder<Config> addReporter(final AbstractDetector reporter) {
      reporters.add(reporter);
      return this;
   }

   /**
    * Add a recommendation validation rule to this Detector instance configuration.
    *
    * @param validator The validation rule to add to this check instance.
    * @return An instance of this checks configuration.
    */
   public final ChecksBuilder<Config> addValidator(final RecommendationRule validator) {
      validators.add(validator);
      return this;
   }

   /**
    * Method used to load a {@link ConfigDetector} configuration.
    * When used to generate {@link ChecksBuilder} object usually supplied to
    * {@link ChecksBuilder#ChecksBuilder(CommandEnvironment, ProgressListener, Function, BiFunction)}.
    *
    * @param detectionOutput Fact and result storage from a detector run.
    * @return A {@link Configuration}, or empty if it could not be created.
    */
   protected static Optional<Configuration> loadConfiguration(
       final Facts detectionOutput) {
      try {
         // Only Configuration.CreationException turns into an empty result. Any other exception
         // from the constructor propagates to the caller.
         final Configuration configuration = new Configuration(detectionOutput);
         return Optional.of(configuration);
      } catch (final Configuration.CreationException ignored) {
         return Optional.empty();
      }
   }

   /**
    * Method used to collect version information used by {@link ConfigDetector}.
    * Usually supplied to {@link ChecksBuilder#ChecksBuilder(CommandEnvironment, ProgressListener, Function,
    * BiFunction)}.
    *
    * @param environment System environment helpers.
    * @param detectionOutput Fact and result storage from a detector run.
    * @return A map of build system facts and versions, to include in reports.
    */
   protected static Map<String, String> collectVersions(
       final CommandEnvironment environment, final Facts detectionOutput) {
      // The LinkedHashMap keeps report lines in the order they are put below. Putting an existing
      // key again replaces its value but keeps its first position.
      final Map<String, String> versions = new LinkedHashMap<>();
      if (detectionOutput.hasValues(ConfigurationKeys.JAVA_VERSION)) {
         versions.put(
             "Java Version", ConfigurationKeys.JAVA_VERSION.getValue(detectionOutput).get().toString());
      }
      if (detectionOutput.hasValues(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT)) {
         versions.put(
             "JUnit Version",
             ConfigurationKeys.TESTING_FRAMEWORK_JUNIT.getValue(detectionOutput).get().getVersion().toString());
      }
      // This uses the same "JUnit Version" label as the JUnit 4 entry above. When both are
      // detected, the Jupiter API version wins and appears in the slot the JUnit 4 entry took.
      if (detectionOutput.hasValues(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API)) {
         versions.put(
             "JUnit Version",
             ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API
                 .getValue(detectionOutput)
                 .get()
                 .getVersion()
                 .toString());
      }
      if (detectionOutput.hasValues(ConfigurationKeys.TESTING_FRAMEWORK_TESTNG)) {
         versions.put(
             "TestNG Version",
             ConfigurationKeys.TESTING_FRAMEWORK_TESTNG.getValue(detectionOutput).get().getVersion().toString());
      }
      // If lookupValue finds nothing, the entry is still written, with an empty string as its
      // value.
      if (detectionOutput.hasValues(CommonsFacts.SELECTED_TESTING_FRAMEWORK)) {
         versions.put(
             "Testing Framework",
             CommonsFacts.SELECTED_TESTING_FRAMEWORK
                 .lookupValue(detectionOutput)
                 .map(Object::toString)
                 .orElse(""));
      }
      if (detectionOutput.hasValues(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK)) {
         versions.put(
             "Mockito Version",
             CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.getValue(detectionOutput).get().getVersion().toString());
      }
      // Both the name and the version must be present. A build system that is neither Gradle nor
      // Maven adds nothing.
      if (detectionOutput.hasValues(ConfigurationKeys.BUILD_SYSTEM_NAME)
          && detectionOutput.hasValues(ConfigurationKeys.BUILD_SYSTEM_VERSION)) {
         if (ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(detectionOutput).get().isGradle()) {
            versions.put(
                "Gradle Version",
                ConfigurationKeys.BUILD_SYSTEM_VERSION.getValue(detectionOutput).get().toString());
         } else if (ConfigurationKeys.BUILD_SYSTEM_NAME.getValue(detectionOutput).get().isMaven()) {
            versions.put(
                "Maven Version",
                ConfigurationKeys.BUILD_SYSTEM_VERSION.getValue(detectionOutput).get().toString());
         }
      }
      if (detectionOutput.hasValues(ConfigurationKeys.KOTLIN_VERSION)) {
         versions.put(
             "Kotlin Version", ConfigurationKeys.KOTLIN_VERSION.getValue(detectionOutput).get().toString());
      }
      if (detectionOutput.hasValues(ConfigurationKeys.KOTLIN_TEST_VERSION)) {
         versions.put(
             "Kotlin Test Version",
             ConfigurationKeys.KOTLIN_TEST_VERSION.getValue(detectionOutput).get().toString());
      }
      // This needs the fact to be true, not merely present. The value is the literal "found", with
      // no version.
      if (detectionOutput.allTrue(CommonsFacts.DETECTED_ANDROID_MANIFEST)) {
         versions.put("Android Manifest", "found");
      }
      // Keys here are dependency names taken from the facts. A name equal to one of the fixed
      // labels above overwrites that entry.
      for (Fact<Dependency> recommendedFact : DependencyDetector.getAllRecommendedFacts()) {
         if (detectionOutput.hasValues(recommendedFact)) {
            versions.put(
                recommendedFact.getValue(detectionOutput).get().getName(),
                recommendedFact.getValue(detectionOutput).get().getVersion().toString());
         }
      }

      return versions;
   }

   /**
    * These lists only grow, through addCheck, addReporter and addValidator, and they keep
    * insertion order.
    */
   private final List<DetectorBase> checks = new ArrayList<>();
   private final List<AbstractDetector> reporters = new ArrayList<>();
   private final List<RecommendationRule> validators = new ArrayList<>();
   private final CommandEnvironment environment;
   private final ProgressListener listener;
   private final Function<Facts, Optional<Config>> configFactory;
   private final BiFunction<CommandEnvironment, Facts, Map<String, String>> reportFactory;
}
