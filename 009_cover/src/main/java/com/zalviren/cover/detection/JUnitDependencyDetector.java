package com.zalviren.cover.detection;

import static com.zalviren.cover.commons.configuration.CommonsFacts.SELECTED_CLASSPATH;
import static com.zalviren.cover.config.ConfigurationKeys.TESTING_FRAMEWORK_JUNIT;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.dependency.resolution.DependencyResolutionException;
import com.zalviren.cover.commons.dependency.resolution.DependencyResolver;
import com.zalviren.cover.commons.dependency.resolution.VersionMethodResolver;
import com.zalviren.cover.commons.facts.FactContext;
import com.zalviren.cover.commons.reflect.MethodIdentifier;
import com.zalviren.cover.message.detector.TestingFrameworkDetectorMessage;

import org.jetbrains.annotations.VisibleForTesting;

/** Detect presence of a JUnit dependency. */
public final class JUnitDependencyDetector extends DetectorBase {
  private final DependencyResolver dependencyResolver;

  /** Default constructor. */
  public JUnitDependencyDetector() {
    // By default the JUnit version is read through junit.runner.Version.id, which takes no
    // arguments and returns a String.
    this(new VersionMethodResolver(DependencyType.JUNIT,
        MethodIdentifier.parse("junit.runner.Version.id:()Ljava/lang/String")));
  }

  /**
   * Lets a different resolver be supplied in place of the default version-method resolver.
   */
  @VisibleForTesting
  private JUnitDependencyDetector(DependencyResolver dependencyResolver) {
    // SELECTED_CLASSPATH is a requirement, which is why evaluate reads it with an unguarded get().
    super(
        builder()
            .produces(TESTING_FRAMEWORK_JUNIT)
            .requires(SELECTED_CLASSPATH));

    this.dependencyResolver = dependencyResolver;
  }

  @Override
  protected final void evaluate(FactContext facts, Object arg) {
    ProgressListener progressListener = (ProgressListener) arg;

    Classpath classpath = SELECTED_CLASSPATH.value(facts).get();

    // A resolution failure becomes a failure of the JUnit fact, and nothing is reported to the
    // progress listener.
    try {
      final Dependency rc = dependencyResolver.resolve(classpath);
      TESTING_FRAMEWORK_JUNIT.setValue(facts, rc);
      progressListener.reportDone(
          TESTING_FRAMEWORK_JUNIT,
          new TestingFrameworkDetectorMessage(false, rc));
    } catch (DependencyResolutionException e) {
      TESTING_FRAMEWORK_JUNIT.setFailure(facts, e);
    }
  }
}
