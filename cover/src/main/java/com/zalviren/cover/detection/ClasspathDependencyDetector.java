/*
 * Resolves the Jackson databind version from the selected project classpath and publishes it as
 * the JACKSON_DATABIND fact. The constructor declares SELECTED_CLASSPATH as a required input, so
 * check reads that fact with get and does not test for emptiness. On success the version is stored
 * and progress is reported. If detection fails, the fact gets a not-detected error instead.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;
import com.zalviren.cover.message.detector.FactNotDetectedMessage;
import com.vdurmont.semver4j.Semver;

/**
 * Detects the version of a dependency based on the classpath.
 */
public final class ClasspathDependencyDetector extends DetectorBase {

    /**
     * Declares the dependency graph for this detector: the selected classpath is the required
     * input and JACKSON_DATABIND is the output.
     */
    public ClasspathDependencyDetector() {
        super(builder().produces(ConfigurationKeys.JACKSON_DATABIND)
                .requires(CommonsFacts.SELECTED_CLASSPATH));
    }

    @Override
    protected final void check(final Facts factContext, final ProgressListener progressListener)  {
        final Classpath projectClasspath = CommonsFacts.SELECTED_CLASSPATH.find(factContext).get();
        final VersionDetector jacksonDependencyResolver =
                DependencyDetectors.jacksonDatabind();

        final Fact<Semver> detectedJacksonDependency = ConfigurationKeys.JACKSON_DATABIND;
        try {
            // The fact keeps only the version of the detected dependency, while the progress
            // message receives the whole Dependency.
            final Dependency dep = jacksonDependencyResolver.detectDependency(projectClasspath);
            detectedJacksonDependency.set(factContext, dep.getVersion());
            progressListener.reportDone(
                    detectedJacksonDependency, new DetectedDependencyVersionMessage(dep));
        } catch (DetectionException exc) {
            // A detection failure becomes the fact's error rather than an exception thrown out of
            // check, and nothing is reported to the progress listener on this path.
            ConfigurationKeys.JACKSON_DATABIND.setError(
                    factContext, new BaseException(new FactNotDetectedMessage()));
        }
    }
}
