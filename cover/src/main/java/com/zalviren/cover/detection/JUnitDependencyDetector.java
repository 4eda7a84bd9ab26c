/*
 * Detects JUnit on the selected classpath and records the result as TESTING_FRAMEWORK_JUNIT. The
 * public constructor wires in a StaticMethodDetector for junit.runner.Version.id, a static method
 * taking no arguments and returning a String. The private constructor lets another VersionDetector
 * be supplied instead. evaluate either stores the detected Dependency and reports progress, or
 * stores the DetectionException as the fact's failure.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.commons.dependency.detectors.StaticMethodDetector;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_CLASSPATH;
import static com.zalviren.cover.config.ConfigurationKeys.TESTING_FRAMEWORK_JUNIT;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;

import org.jetbrains.annotations.VisibleForTesting;

/** Detect presence of a JUnit dependency. */
public final class JUnitDependencyDetector extends DetectorBase {
  private final VersionDetector dependencyResolver;

  /** Default constructor. */
  public JUnitDependencyDetector() {
    this(new StaticMethodDetector(DependencyType.JUNIT,
        MethodIdentifier.parse("junit.runner.Version.id:()Ljava/lang/String;")));
  }

  @VisibleForTesting
  private JUnitDependencyDetector(VersionDetector dependencyResolver) {
    super(
        builder()
            .produces(TESTING_FRAMEWORK_JUNIT)
            .requires(SELECTED_CLASSPATH));

    this.dependencyResolver = dependencyResolver;
  }

  @Override
  protected final void evaluate(Facts facts, Object arg) {
    ProgressListener progressListener = (ProgressListener) arg;

    // get() is unchecked here, relying on SELECTED_CLASSPATH being required by this rule.
    Classpath classpath = SELECTED_CLASSPATH.value(facts).get();

    try {
      final Dependency rc = dependencyResolver.detectDependency(classpath);
      TESTING_FRAMEWORK_JUNIT.setValue(facts, rc);
      progressListener.reportDone(
          TESTING_FRAMEWORK_JUNIT,
          new TestingFrameworkDetectorMessage(false, rc));
    } catch (DetectionException e) {
      // On failure no progress is reported; the exception is kept so later rules can read it from
      // the facts.
      TESTING_FRAMEWORK_JUNIT.setFailure(facts, e);
    }
  }
}
