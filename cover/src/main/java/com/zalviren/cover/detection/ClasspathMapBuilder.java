/*
 * Builds a map from library names to versions for the selected classpath, with SpringCompatibility
 * reading the versions, and stores it as the LIBRARY_TO_VERSION_MAP fact.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.classloading.Classpath;
import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.config.SpringCompatibility;

import java.util.LinkedHashMap;

/**
 * This is the detector responsible to input a Classpath and output a Map of jar-library
 * names to their versions.
 */
public final class ClasspathMapBuilder extends DetectorBase {

    public ClasspathMapBuilder() {
        super(builder()
                .requires(CommonsFacts.SELECTED_CLASSPATH)
                .produces(ConfigurationKeys.LIBRARY_TO_VERSION_MAP));
    }

    @Override
    protected final void check(Facts factContext, ProgressListener progressListener) {
        try {
            final Classpath projectClasspath = CommonsFacts.SELECTED_CLASSPATH.find(factContext).get();
            final SpringCompatibility springCompatibility =
                    new SpringCompatibility(projectClasspath);
            // The versions are copied into a LinkedHashMap, which keeps the iteration order of the
            // map that getSpringVersions returns.
            ConfigurationKeys.LIBRARY_TO_VERSION_MAP.set(
                    factContext, new LinkedHashMap<>(springCompatibility.getSpringVersions()));
        } catch (Exception e) {
            // Any exception becomes the fact's error instead of leaving check, including one
            // raised while reading the classpath fact.
            ConfigurationKeys.LIBRARY_TO_VERSION_MAP.setError(factContext, e);
        }
    }
}
