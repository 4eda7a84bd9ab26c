/*
 * Detects the junit-jupiter-params version on the selected classpath, but only when a JUnit
 * Jupiter API dependency has already been found. The Jupiter API fact is an optional requirement,
 * so this detector still runs without it and then marks the params fact absent. Otherwise a
 * manifest-based detector reads the version of the jar that holds ParameterizedTest, and the
 * result is stored and reported.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.commons.dependency.detectors.ManifestDetector;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.Dependency;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.rules.Fact;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.detector.DetectedDependencyVersionMessage;

/**
 * Detects version of the junit5 parametrised tests on the project's classpath.
 */
public final class JunitJupiterParamsDetector extends DetectorBase {

    /**
     * TESTING_FRAMEWORK_JUNIT_JUPITER_API is only an optional input, so check has to handle an
     * empty find result.
     */
    public JunitJupiterParamsDetector() {
        super(builder().produces(CommonsFacts.DETECTED_JUNIT_JUPITER_PARAMS)
                .requires(CommonsFacts.SELECTED_CLASSPATH)
                .optionallyRequires(ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API));
    }

    @Override
    protected final void check(final Facts factContext, final ProgressListener progressListener) {
        final Classpath projectClasspath = CommonsFacts.SELECTED_CLASSPATH.find(factContext).get();
        // orElse(null) turns a missing Jupiter API fact into null, and the null test below chooses
        // the branch.
        final Dependency jupiterApiDependency =
                ConfigurationKeys.TESTING_FRAMEWORK_JUNIT_JUPITER_API
                        .find(factContext)
                        .orElse(null);
        // Without the Jupiter API, the params fact is marked absent rather than given an error.
        if (jupiterApiDependency == null) {
            CommonsFacts.DETECTED_JUNIT_JUPITER_PARAMS.markAbsent(factContext);
        } else {
            new DependencyDetectors();
            final Fact<Dependency> detectedParams = CommonsFacts.DETECTED_JUNIT_JUPITER_PARAMS;
            // Resolves the version from the manifest of the jar holding ParameterizedTest
            final VersionDetector paramsResolver = new ManifestDetector(
                    DependencyType.JUNIT_JUPITER_PARAMS,
                    "org/junit/jupiter/params/ParameterizedTest.class",
                    new String[]{"Implementation-Version"});
            // When the params jar is missing, the DetectionException itself becomes the
            // fact's error, not a wrapped message.
            try {
                final Dependency paramsDependency = paramsResolver.detectDependency(projectClasspath);
                // The whole Dependency is stored in the fact, not only its version.
                detectedParams.set(factContext, paramsDependency);
                // Progress is reported only after a successful detection, and the error path
                // reports nothing.
                progressListener.reportDone(
                        detectedParams, new DetectedDependencyVersionMessage(paramsDependency));
            } catch (DetectionException ex) {
                detectedParams.setError(factContext, ex);
            }
        }
    }
}
