/*
 * Validates user settings for generated tests and resolves the directory tests are written to,
 * storing each outcome as a fact. The constructor only keeps the arguments. evaluate checks the
 * class and method name templates with NameTemplate and parses the framework specification. It
 * then picks the output directory: the user's choice first, then the build system's first test
 * source directory, then a default under the working directory, creating it if needed. The
 * existing-file behavior is stored as given on both the success path and the directory-creation
 * failure path.
 */
package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_CLASS_NAME_TEMPLATE;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_EXISTING_FILE_BEHAVIOR;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_METHOD_NAME_TEMPLATE;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_TEST_OUTPUT_DIRECTORY;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SPECIFIED_WORKING_DIRECTORY;
import static com.zalviren.cover.config.ConfigurationKeys.BUILD_SYSTEM;
import static com.zalviren.cover.config.ConfigurationKeys.TESTING_FRAMEWORK;

import com.zalviren.cover.commons.configuration.ExistingFileBehavior;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.file.PathsUtils;
import com.zalviren.cover.commons.framework.TestFrameworkSetting;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.detector.TestingFrameworkSpecifiedMessage;
import com.zalviren.cover.message.detector.TestingOutputDirectoryDetectorMessage;
import com.zalviren.cover.message.environment.TestFrameworkUnknownMessage;
import com.zalviren.cover.message.environment.TestOutputDirectoryCreationMessage;
import com.zalviren.cover.buildsystem.model.ProjectModule;
import com.zalviren.cover.utils.VersionConstants;
import com.zalviren.dependency.build.BuildSystemSetup;
import com.zalviren.tir2jdt.NameTemplate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/** Find the test output directory. */
public class TestOutputDirectoryConfigurer extends DetectorBase {

  private static final Logger logger = LoggerFactory.getLogger(TestOutputDirectoryConfigurer.class);

  /**
   * These hold the constructor arguments unchanged until evaluate turns them into facts.
   */
  private final String className;
  private final String methodName;
  private final java.util.Optional<String> frameworkSpecification;
  private final java.util.Optional<Path> testOutputDirectory;
  private final ExistingFileBehavior existingFileBehavior;

  /**
   * Accepts user arguments. A class name or method name template, and / or a testing framework,
   * are validated and added as facts here if they are well-formed.
   *
   * @param className The class name template.
   * @param methodName The method name template.
   * @param frameworkSpecification The user-supplied testing framework(s).
   */
  public TestOutputDirectoryConfigurer(
      String className,
      String methodName,
      java.util.Optional<String> frameworkSpecification,
      java.util.Optional<java.nio.file.Path> testOutputDirectory,
      ExistingFileBehavior existingFileBehavior) {
    super(
        builder().uses(SPECIFIED_WORKING_DIRECTORY, BUILD_SYSTEM)
            .produces(
                SPECIFIED_CLASS_NAME_TEMPLATE,
                SPECIFIED_EXISTING_FILE_BEHAVIOR,
                SPECIFIED_METHOD_NAME_TEMPLATE,
                TESTING_FRAMEWORK,
                SPECIFIED_TEST_OUTPUT_DIRECTORY));
    this.className = className;
    this.methodName = methodName;
    this.frameworkSpecification = frameworkSpecification;
    this.testOutputDirectory = testOutputDirectory;
    this.existingFileBehavior = existingFileBehavior;
  }

  @Override
  public final void evaluate(Facts facts, Object arg) {
    ProgressListener progressListener = (ProgressListener) arg;

    try {
      // The parsed template is discarded, because parsing serves only as validation. A
      // BaseException from it becomes the fact's failure instead of its value.
      NameTemplate.parse(className, NameTemplate.Purpose.ClassName);
      SPECIFIED_CLASS_NAME_TEMPLATE.setValue(facts, className);
    } catch (BaseException e) {
      SPECIFIED_CLASS_NAME_TEMPLATE.setFailure(facts, e);
    }

    try {
      NameTemplate.parse(methodName, NameTemplate.Purpose.MethodName);
      SPECIFIED_METHOD_NAME_TEMPLATE.setValue(facts, methodName);
    } catch (BaseException e) {
      SPECIFIED_METHOD_NAME_TEMPLATE.setFailure(facts, e);
    }

    // An absent specification takes a separate path from a malformed one: the fact is marked not
    // user supplied rather than given a failure built from the text.
    if (!frameworkSpecification.isPresent()) {
      TESTING_FRAMEWORK.markNotUserSupplied(facts);
    } else {
      java.util.Optional<java.util.Set<TestFrameworkSetting>> specifiedFrameworks =
          TestFrameworkSetting.parseUserSpecification(frameworkSpecification.get());
      // The set is accepted when at least one parsed framework is supported, even if others are
      // not. For example, a specification that parses to one supported and one unsupported
      // framework stores both. An unparseable specification, or one with no supported entry, fails
      // with the original text.
      if (specifiedFrameworks.isPresent()
          && specifiedFrameworks.get().stream().anyMatch(TestFrameworkSetting::isSupported)) {
        TESTING_FRAMEWORK.setValue(facts, specifiedFrameworks.get());
        progressListener.reportDone(
            TESTING_FRAMEWORK,
            new TestingFrameworkSpecifiedMessage(new ArrayList<>(specifiedFrameworks.get())));
      } else {
        TESTING_FRAMEWORK.setFailure(facts, new TestFrameworkUnknownMessage(frameworkSpecification.get()));
      }
    }
    /** Resolve the test output directory */
    java.util.Optional<ProjectModule> buildSystem =
        BUILD_SYSTEM.value(facts).map(BuildSystemSetup::getModule);
    // The working directory is the fallback base in two cases: a user-specified path when no
    // module location is known, and the default test directory.
    File workingDirectory = SPECIFIED_WORKING_DIRECTORY.value(facts).get().toFile();

    // Null stands for no build system, and the branches below test for it.
    List<File> testSourceDirectories =
        buildSystem.map(ProjectModule::getTestSources).orElse(null);
    Path moduleLocation =
        buildSystem.map(ProjectModule::getLocation).map(File::toPath).orElse(null);

    Path testOutputDirectory;
    if (this.testOutputDirectory.isPresent()) {
      // the user wants a specific output
      // - resolve against module location if we have it, defaulting to the working directory

      logger.debug("the user specified {} as the test output directory", this.testOutputDirectory.get());

      Path basePath;

      // When a build system supplies a module location, it takes precedence over the working
      // directory as the base.
      if (moduleLocation != null) {
        basePath = moduleLocation;
        logger.debug("resolved against the module's location");
      } else {
        basePath = workingDirectory.toPath();
        logger.debug("resolved against the working directory");
      }

      testOutputDirectory =
          PathsUtils.derelativize(
              basePath,
              this.testOutputDirectory.get());
    } else if (testSourceDirectories != null && !testSourceDirectories.isEmpty()) {
      // there is a build system that reports test source directories
      // just pick the first one.
      testOutputDirectory = testSourceDirectories.get(0).toPath();
      // Only the first test source directory is used and any others are ignored. Its path is taken
      // as it is, without resolving it against a base.
      logger.debug("the build system has test sources configured");
    } else {
      // there is no build system, or it's not reporting test source directories
      // resolve against the working directory
      testOutputDirectory =
          PathsUtils.derelativize(
              SPECIFIED_WORKING_DIRECTORY.value(facts).get(),
              VersionConstants.DEFAULT_TEST_DIRECTORY);
      logger.debug("falling back to resolve against the working directory ");
    }

    // createDirectories also creates missing parent directories, so a path several levels below an
    // existing directory is built in one call.
    if (!Files.exists(testOutputDirectory)) {
      try {
        Files.createDirectories(testOutputDirectory);
      } catch (IOException e) {
        // creation of the location failed
        SPECIFIED_TEST_OUTPUT_DIRECTORY.setFailure(facts,
            new TestOutputDirectoryCreationMessage(testOutputDirectory, e));
        // The existing-file behavior is still recorded before returning, so that fact is set even
        // though the output directory failed.
        SPECIFIED_EXISTING_FILE_BEHAVIOR.setValue(facts, existingFileBehavior);
        return;
      }
    }

    // The output directory fact is set only once the directory exists, and progress is reported
    // only on this success path.
    SPECIFIED_TEST_OUTPUT_DIRECTORY.setValue(facts, testOutputDirectory);
    progressListener.reportDone(
        SPECIFIED_TEST_OUTPUT_DIRECTORY,
        new TestingOutputDirectoryDetectorMessage(testOutputDirectory));
    SPECIFIED_EXISTING_FILE_BEHAVIOR.setValue(facts, existingFileBehavior);
  }
}
