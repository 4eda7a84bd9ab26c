/*
 * Checks whether the mockito-junit-jupiter extension is on the selected classpath, but only when
 * JUnit Jupiter 5 is the selected testing framework and Mockito was detected. If either condition
 * fails, MOCKITO_EXTENSION is marked absent. If the extension is found, the fact is set to true.
 * Otherwise an error message recommends a mockito-junit-jupiter dependency that has the same
 * version as the detected Mockito.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.configuration.Feature;
import com.zalviren.cover.commons.dependency.DependencyType;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.environment.MockitoExtensionNotConfiguredMessage;

/**
 * Detects if the {@link Feature#TESTING_FRAMEWORK_JUNIT_JUPITER5} testing framework is
 * configured to use the official mockito extension.
 */
public final class MockitoExtensionChecker extends DetectorBase {
    /**
     * Supplies the mockito-junit-jupiter detector that check uses.
     */
    private final DependencyDetectors resolver;

    /**
     * DETECTED_MOCKITO_FRAMEWORK is only an optional input, so this detector still runs when that
     * fact is missing and has to test for it.
     */
    public MockitoExtensionChecker(DependencyDetectors resolver) {
        super(builder().produces(ConfigurationKeys.MOCKITO_EXTENSION)
                .requires(CommonsFacts.SELECTED_CLASSPATH,
                        CommonsFacts.SELECTED_TESTING_FRAMEWORK,
                        ConfigurationKeys.BUILD_SYSTEM_NAME)
                .optionallyRequires(CommonsFacts.DETECTED_MOCKITO_FRAMEWORK));
        this.resolver = resolver;
    }

    @Override
    protected final void check(final Facts factContext, final ProgressListener progressListener) {
        // The presence test on DETECTED_MOCKITO_FRAMEWORK also ensures that the get in the catch
        // block below finds a value.
        if (!CommonsFacts.SELECTED_TESTING_FRAMEWORK.find(factContext).get().equals(
                Feature.TESTING_FRAMEWORK_JUNIT_JUPITER5)
                || !CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.find(factContext).isPresent()) {
            // Either not applicable or can't proceed
            ConfigurationKeys.MOCKITO_EXTENSION.markAbsent(factContext);
            return;
        }

        final Classpath projectClasspath = CommonsFacts.SELECTED_CLASSPATH.find(factContext).get();
        try {
            // Only whether detection succeeds matters here, and the detected dependency itself is
            // discarded.
            resolver.mockitoJunitJupiter().detectDependency(projectClasspath);
            ConfigurationKeys.MOCKITO_EXTENSION.set(factContext, true);
        } catch (DetectionException ex) {
            // The recommended extension reuses the detected mockito-core version, so a detected
            // 4.11.0 leads to a recommendation of mockito-junit-jupiter 4.11.0, shown together
            // with the build tool.
            ConfigurationKeys.MOCKITO_EXTENSION.setErrorMessage(factContext, new MockitoExtensionNotConfiguredMessage(
                    ConfigurationKeys.BUILD_SYSTEM_NAME.find(factContext).get(),
                    DependencyType.MOCKITO_JUNIT_JUPITER.makeDependency(
                            CommonsFacts.DETECTED_MOCKITO_FRAMEWORK.find(factContext).get().getVersion())));
        }
    }
}
