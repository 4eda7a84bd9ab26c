/*
 * Checks whether the Mockito setup on the selected classpath supports mocking object construction
 * by loading that classpath into a separate class loader and asking a MockMakerProbe. The
 * CONSTRUCTION_MOCKING_SUPPORTED fact ends up set to true, given an unsupported message that names
 * the probed Mockito version, or given an IOException as its error.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.BuildTool;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.detector.MockitoConstructionRule;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.MockitoConstructionMockingNotSupportedMessage;
import com.zalviren.cover.detection.mockito.MockMakerProbe;

import java.io.IOException;
import java.net.URLClassLoader;

import org.slf4j.Logger;

/**
 * A detector for Diffblue Cover to check whether current Mockito setup supports detection of
 * construction time mocking.
 */
public final class MockitoConstructionMockingChecker extends DetectorBase {
    private static final Logger logger = LoggerFactory.getLogger(MockitoConstructionRule.class);

    public MockitoConstructionMockingChecker() {
        super(builder()
                .produces(ConfigurationKeys.CONSTRUCTION_MOCKING_SUPPORTED)
                .requires(CommonsFacts.SELECTED_CLASSPATH, ConfigurationKeys.BUILD_SYSTEM_NAME));
    }

    @Override
    public final void check(Facts factContext, ProgressListener pl) {
        final boolean isGradle = ConfigurationKeys.BUILD_SYSTEM_NAME.find(factContext).get()
                .equals(BuildTool.GRADLE);
        final Classpath projectClasspath = CommonsFacts.SELECTED_CLASSPATH.find(factContext).get();
        // The null parent means only bootstrap classes and the project's own jars are visible to
        // the probe. Try-with-resources closes the loader, and closing it can throw the
        // IOException caught below.
        try (URLClassLoader projectCL = new URLClassLoader(projectClasspath.toUrls(), null)) {
            final MockMakerProbe mmp = new MockMakerProbe(projectCL);
            if (!mmp.supportsConstructionMocking()) {
                // The error names the Mockito version the probe found.
                ConfigurationKeys.CONSTRUCTION_MOCKING_SUPPORTED.setErrorMessage(
                        factContext, new MockitoConstructionMockingNotSupportedMessage(
                                mmp.getMockitoVersion()));
            } else {
                // Construction mocking is supported, so the fact is simply true.
                ConfigurationKeys.CONSTRUCTION_MOCKING_SUPPORTED.set(factContext, true);
            }
        } catch (IOException ex) {
            // An IOException, such as one thrown while closing the class loader, is stored as the
            // fact's error.
            ConfigurationKeys.CONSTRUCTION_MOCKING_SUPPORTED.setError(factContext, ex);
        }
    }
}
