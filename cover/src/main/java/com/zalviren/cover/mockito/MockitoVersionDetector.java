package com.zalviren.cover.mockito;

import com.zalviren.cover.commons.dependency.detectors.DependencyDetectors;
import com.zalviren.cover.commons.dependency.detectors.DetectionException;
import com.zalviren.cover.commons.dependency.detectors.VersionDetector;
import com.zalviren.cover.logging.LoggerFactory;
import com.vdurmont.semver4j.Semver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/** Detects the Mockito version in a given class path. */
public class MockitoVersionDetector {

    private static final Logger logger =
            LoggerFactory.getLogger(MockitoVersionDetector.class);

    private final ClassLoader classLoader;
    private final Optional<Semver> version;
    private final boolean usesInlineMockMaker;

    public MockitoVersionDetector(ClassLoader classLoader) {
        this(classLoader, new DependencyDetectors().mockitoCore());
    }

    private MockitoVersionDetector(ClassLoader classLoader, VersionDetector detector) {
        this.classLoader = classLoader;
        Optional<Semver> version;
        try {
            version = Optional.of(detector.detectVersion(classLoader));
        } catch (DetectionException e) {
            // An unresolved version makes every isAtLeast check return false.
            logger.debug("Could not resolve the version of {}", detector.dependencyName(), e);
            version = Optional.empty();
        }
        this.version = version;

        // This must run after version is assigned, because hasInlineMockMaker calls isAtLeast50.
        this.usesInlineMockMaker = hasInlineMockMaker(classLoader);
    }

    public final boolean isVersionKnown() {
        return version.isPresent();
    }

    @Nullable
    public final Semver getVersion() {
        return version.orElse(null);
    }

    public final boolean isAtLeast34() {
        return version.map(s -> s.isGreaterThanOrEqualTo("3.4.0")).orElse(false);
    }

    private boolean isAtLeast50() {
        return version.map(s -> s.isGreaterThanOrEqualTo("5.0.0")).orElse(false);
    }

    public final boolean isAtLeast35() {
        return version.map(s -> s.isGreaterThanOrEqualTo("3.5.0")).orElse(false);
    }

    /**
     * Returns whether we could safely use inline mocking.
     *
     * @return Whether we can safely use inline mocking
     */
    public final boolean usesInlineMocking() {
        // True when the configuration resource selects the inline mock maker, or for version 5.0.0
        // and later.
        return usesInlineMockMaker || isAtLeast50();
    }

    /**
     * Detect whether the inline mock maker is present by looking at the mockito-extensions
     * configuration on the class path.
     *
     * @param classLoader The class loader to use for searching the class path
     * @return true if this version of mockito uses the inline mock maker.
     */
    public final boolean hasInlineMockMaker(ClassLoader classLoader) {
        // From version 5.0.0 on the inline mock maker is assumed.
        if (isAtLeast50()) {
            return true;
        }

        // Check the specific resource
        InputStream stream =
                classLoader.getResourceAsStream("mockito-extensions/org.mockito.plugins.MockMaker");
        // Without the configuration resource, the inline mock maker is not assumed.
        if (stream == null) {
            return false;
        }

        try (InputStream resource = stream) {
            // Trimmed so that surrounding whitespace or a trailing newline still matches. Both the
            // short alias and the full class name count as inline.
            String mockMaker = IOUtils.toString(stream, StandardCharsets.UTF_8).trim();
            if ("mock-maker-inline".equals(mockMaker)) {
                return true;
            } else if ("org.mockito.internal.creation.bytebuddy.InlineByteBuddyMockMaker"
                    .equals(mockMaker)) {
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            // A read failure is treated as no inline mock maker.
            return false;
        }
    }
}
