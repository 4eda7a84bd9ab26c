/*
 * Detects the TestNG version on the selected classpath with a version detector that can be
 * replaced, and derives whether that version is older than 6.9.5. Both facts are set together on
 * success. When detection fails, the version fact gets the error and the below-6.9.5 fact is
 * marked not applicable rather than set to false.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;
import com.zalviren.cover.utils.VersionConstants;

import org.jetbrains.annotations.VisibleForTesting;

/**
 * Detects the TestNG version and whether it is below 6.9.5.
 */
public final class TestNgDetector extends DetectorBase {

  private final VersionDetector resolver;

  public TestNgDetector() {
    this(new DependencyDetectors()
        .testNg());
  }

  /**
   * Lets a different version detector be supplied; the public constructor passes the TestNG
   * detector from DependencyDetectors.
   */
  @VisibleForTesting
  private TestNgDetector(VersionDetector resolver) {
    super(
        description()
            .produces(ConfigurationKeys.TESTING_FRAMEWORK_TESTNG,
               CommonsFacts.DETECTED_TESTNG_BELOW_6_9_5)
            .consumes(CommonsFacts.SELECTED_CLASSPATH)
    );
    this.resolver = resolver;
  }

  @Override
  protected final void detect(Facts factContext, Object publisher) {
    ProgressListener progressListener = (ProgressListener) publisher;

    Classpath classpath =
        CommonsFacts.SELECTED_CLASSPATH
            .getValue(factContext)
            .get();

    try {
      Dependency version = resolver.detectDependency(classpath);

      ConfigurationKeys.TESTING_FRAMEWORK_TESTNG.setValue(
          factContext, version);
      // For example, version 6.9.4 yields true and 7.0.0 yields false.
      CommonsFacts.DETECTED_TESTNG_BELOW_6_9_5.setValue(
          factContext,
          version.getVersion()
              .isLowerThan(VersionConstants.TESTNG_6_9_5));

      progressListener.reportDone(
          ConfigurationKeys.TESTING_FRAMEWORK_TESTNG,
          new TestingFrameworkDetectorMessage(
              false,
              version));
    } catch (DetectionException e) {
      ConfigurationKeys.TESTING_FRAMEWORK_TESTNG.setError(factContext, e);
      // Without a detected version the comparison has no meaning, so no boolean is stored.
      CommonsFacts.DETECTED_TESTNG_BELOW_6_9_5.markNotApplicable(factContext);
    }
  }
}
