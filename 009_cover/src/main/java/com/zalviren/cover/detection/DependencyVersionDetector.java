package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.resolver.DependencyResolver;
import com.zalviren.cover.commons.dependency.resolver.Hamcrest1Resolver;
import com.zalviren.cover.commons.dependency.resolver.ResolverException;
import com.zalviren.cover.commons.dependency.resolver.ResolverFactory;
import com.zalviren.cover.commons.facts.Argument;
import com.zalviren.cover.commons.facts.FactContext;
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
   * Either sets the argument to the resolved version and reports it, or records the resolver
   * error. Nothing is reported on failure.
   */
  private static void detectVersion(
      FactContext factContext,
      ProgressListener progressListener,
      Classpath classpath,
      Argument<Dependency> argument,
      DependencyResolver versionDetector) {

    try {
      Dependency version = versionDetector.resolve(classpath);
      argument.setValue(factContext, version);
      progressListener.reportDone(argument, new DetectedDependencyVersionMessage(version));
    } catch (ResolverException e) {
      argument.setError(factContext, e);
    }
  }

  @Override
  protected final void detect(FactContext factContext, Object progressListener) {
    ProgressListener listener = (ProgressListener) progressListener;
    // SELECTED_CLASSPATH is a consumed fact, so its value is expected to be present.
    Classpath classpath = CommonsFacts.SELECTED_CLASSPATH.getValue(factContext).get();
    ResolverFactory depResolverFactory = new ResolverFactory();
    // The two Hamcrest lookups are independent, so a failure for one leaves the other unaffected.
    // Hamcrest 1 uses its own resolver class and Hamcrest 2 uses the factory's.
    detectVersion(
        factContext,
        listener,
        classpath,
        ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST1,
        new Hamcrest1Resolver());
    detectVersion(
        factContext,
        listener,
        classpath,
        ConfigurationKeys.ASSERTION_FRAMEWORK_HAMCREST2,
        depResolverFactory.hamcrest2Resolver());
  }
}
