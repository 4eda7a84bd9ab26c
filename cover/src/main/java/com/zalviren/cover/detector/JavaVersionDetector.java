/*
 * Turns the optional JAVA_VERSION fact into SELECTED_JAVA_VERSION. A failure on the input is
 * passed through unchanged, an unsupported version becomes an error, and any other version is
 * selected as is.
 */
package com.zalviren.cover.detector;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactProcessor;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.message.environment.UnsupportedJavaVersionMessage;

public final class JavaVersionDetector extends AbstractDetector {

    public JavaVersionDetector() {
        super(FactProcessor.builder()
            .produces(ConfigurationKeys.SELECTED_JAVA_VERSION)
            .optionallyRequires(ConfigurationKeys.JAVA_VERSION));
    }

    @Override
    protected final void process(final Facts facts, AbstractDetector.ProgressListener progressListener) {
        if (ConfigurationKeys.JAVA_VERSION.getFailure(facts).isPresent()) {
            // The input's failure is copied rather than replaced, so whatever failed upstream
            // stays visible on the selected fact.
            ConfigurationKeys.SELECTED_JAVA_VERSION.setFailure(facts, ConfigurationKeys.JAVA_VERSION.getFailure(facts).get());
        } else {
            // With no failure recorded, the value is taken as present, and get() is called without
            // a presence check.
            final JavaVersion version = ConfigurationKeys.JAVA_VERSION.getValue(facts).get();
            // Any major version below 8 is rejected, for example 7, as is any version listed in
            // BANNED_VERSIONS, whatever its major number.
            if (version.getMajorVersion() < JavaVersion.MIN_SUPPORTED_MAJOR_JAVA_VERSION || JavaVersion.BANNED_VERSIONS.contains(version)) {
                // Recorded as an error rather than a failure, with the version's text passed to
                // the message.
                ConfigurationKeys.SELECTED_JAVA_VERSION.setError(
                    facts,
                    new UnsupportedJavaVersionMessage(version.toString(), true));
            } else {
                ConfigurationKeys.SELECTED_JAVA_VERSION.setValue(facts, version);
            }
        }
    }

}
