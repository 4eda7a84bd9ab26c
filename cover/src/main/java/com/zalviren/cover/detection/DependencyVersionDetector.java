/*
 * Fills the two Hamcrest dependency facts from the selected classpath. That fact must already be
 * set, because its value is read with get(). Each fact goes through detectVersion on its own, so a
 * failure for one records an error on that fact only and the other is still tried. Only successful
 * detections are reported to the progress listener.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.commons.dependency.detectors.HamcrestOneDetector;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;

/**
 * Detects the versions of the Hamcrest dependencies on the selected classpath.
 */
public final class DependencyVersionDetector extends DetectorBase {

  public DependencyVersionDetector() {
    super(
        description()
            .produces(
                ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1,
                ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2)
            .consumes(CommonsFacts.SELECTED_CLASSPATH));
  }

  /**
   * Runs one version detector against the classpath and stores the result on the given fact. A
   * DetectionException becomes that fact's error, and no done message is sent for it.
   */
  private static void detectVersion(
      Facts factContext,
      ProgressListener progressListener,
      Classpath classpath,
      Fact<Dependency> argument,
      VersionDetector versionDetector) {

    try {
      Dependency version = versionDetector.detectDependency(classpath);
      argument.setValue(factContext, version);
      progressListener.reportDone(argument, new DetectedDependencyVersionMessage(version));
    } catch (DetectionException e) {
      argument.setError(factContext, e);
    }
  }

  @Override
  protected final void detect(Facts factContext, Object progressListener) {
    ProgressListener listener = (ProgressListener) progressListener;
    Classpath classpath = CommonsFacts.SELECTED_CLASSPATH.getValue(factContext).get();
    DependencyDetectors depResolverFactory = new DependencyDetectors();
    // Hamcrest 1 uses a detector built directly here, while Hamcrest 2 uses the one supplied by
    // the DependencyDetectors factory.
    detectVersion(
        factContext,
        listener,
        classpath,
        ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1,
        new HamcrestOneDetector());
    detectVersion(
        factContext,
        listener,
        classpath,
        ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2,
        depResolverFactory.hamcrest());
  }
}
