/*
 * Detects the JUnit Jupiter API and engine versions on the selected classpath and stores them as
 * two facts. Each version is read from the Implementation-Version manifest attribute found with a
 * marker class file. The API is detected first because the engine step compares against it: an
 * engine whose version differs from the API's is recorded as a mismatch error instead of a value.
 * When no engine is found, the error message suggests an engine with the detected API version. If
 * the API is also missing, it suggests a recommended version resolved by SpringCompatibility from
 * the fact context.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.commons.dependency.detectors.ManifestDetector;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsDefaults;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.config.SpringCompatibility;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;
import com.zalviren.cover.message.environment.JunitJupiterApiEngineMismatchMessage;
import com.zalviren.cover.message.environment.JunitJupiterEngineNotFoundMessage;

/**
 * Detects the versions of the JUnit Jupiter API and engine on the selected classpath.
 */
public final class JunitJupiterDetector extends DetectorBase {

  public JunitJupiterDetector() {
    super(
        description()
            .produces(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API,
               ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE)
            .optionallyConsumes(ConfigurationKeys.SPRING_BOOT)
            .consumes(CommonsFacts.SELECTED_CLASSPATH, ConfigurationKeys.BUILD_SYSTEM_NAME));
  }

  @Override
  protected final void detect(Facts factContext, Object publisher) {
    ProgressListener progressListener = (ProgressListener) publisher;
    // The selected classpath is required and is read with get() without a check.
    Classpath classpath =
        CommonsFacts.SELECTED_CLASSPATH
            .getValue(factContext)
            .get();
    new DependencyDetectors();

    // resolve the junit api version from its Implementation-Version attribute
    VersionDetector depResolver =
        new ManifestDetector(
            DependencyType.JUNIT_JUPITER_API,
            "org/junit/jupiter/api/Assertions.class",
            new String[] {"Implementation-Version"});

    // A missing API only sets an error on the API fact; the engine is still looked up afterwards.
    try {
      Dependency version = depResolver.detectDependency(classpath);

      ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API.setValue(
          factContext, version);

      progressListener.reportDone(
          ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API,
          new TestingFrameworkDetectorMessage(
              false,
              ConfigurationKeys
                  .TESTING_FRAMEWORK_JUNIT_JUPITER_API
                  .getValue(factContext).get()));

    } catch (DetectionException e) {
      ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API.setError(factContext, e);
    }


    // find Engine version
    depResolver =
        new ManifestDetector(
            DependencyType.JUNIT_JUPITER_ENGINE,
            "org/junit/jupiter/engine/JupiterTestEngine.class",
            new String[] {"Implementation-Version"});

    try {
      Dependency engineVersion = depResolver.detectDependency(classpath);

      // The mismatch check runs only when the API fact holds a value. If API detection failed, any
      // engine that is found is accepted as it is.
      if (ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(factContext).isPresent()) {
        Dependency apiVersion =
            ConfigurationKeys
                .TESTING_FRAMEWORK_JUNIT_JUPITER_API
                .getValue(factContext)
                .get();

        // The versions must be equal, not just close. For example, API 5.8.1 with engine 5.9.0
        // counts as a mismatch.
        if (!apiVersion.getVersion().equals(engineVersion.getVersion())) {
          ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.setErrorMessage(
              factContext,
              new JunitJupiterApiEngineMismatchMessage(
                  apiVersion, ConfigurationKeys
                  .BUILD_SYSTEM_NAME
                  .getValue(factContext)
                  .get()));
          // Returning here leaves the engine fact with only the mismatch error, and no done
          // message is sent for the engine.
          return;
        }
      }

      // Reached only when the engine version matches the API version or the API version is
      // unknown.
      ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.setValue(factContext, engineVersion);

      progressListener.reportDone(
          ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE,
          new DetectedDependencyVersionMessage(engineVersion));

    } catch (DetectionException e) {
      // The build system name is read with get() here and in the mismatch branch, so that fact
      // must be present for either error message to be built.
      ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_ENGINE.setErrorMessage(
          factContext,
          new JunitJupiterEngineNotFoundMessage(
              /*
               take as version of recommended engine the same version as the api, or
               assign the recommended version
               */
               ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API.getValue(factContext)
                .isPresent()
                  ? DependencyType.JUNIT_JUPITER_ENGINE.makeDependency(
                      ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API
                          .getValue(factContext)
                          .get()
                          .getVersion())
                  : SpringCompatibility.resolveVersion(
                  factContext,
                  CommonsDefaults.JUNIT_JUPITER_RECOMMENDED_DEPENDENCY),
              ConfigurationKeys
                  .BUILD_SYSTEM_NAME
                  .getValue(factContext)
                  .get()));
    }

  }
}
