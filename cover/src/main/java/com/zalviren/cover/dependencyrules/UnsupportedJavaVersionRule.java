/*
 * Reports problems with the selected Java version. An error stored on SELECTED_JAVA_VERSION is
 * reported as an error. Otherwise the version is checked against
 * JavaVersion.MIN_SUPPORTED_VERSIONS for its major version. An unsupported version is an error in
 * strict mode and a warning otherwise, and a supported one gives no report.
 */
package com.zalviren.cover.dependencyrules;

import com.zalviren.cover.commons.configuration.CommonsFacts;
import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.facts.FactRule;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.environment.UnsupportedJavaVersionMessage;

import java.util.Optional;

public class UnsupportedJavaVersionRule extends RecommendationRule {
    public UnsupportedJavaVersionRule() {
        super(FactRule.builder()
                .uses(ConfigurationKeys.SELECTED_JAVA_VERSION)
                .requires(CommonsFacts.SPECIFIED_STRICT_MODE)
        );
    }

    @Override
    protected final void check(final Facts context, final Reporter reporter) {
        final Optional<Throwable> error = ConfigurationKeys.SELECTED_JAVA_VERSION.getError(context);
        // Read up front so every report from this rule carries the same progress message.
        final Optional<BaseMessage> progressMessage = ConfigurationKeys.SELECTED_JAVA_VERSION.getProgressMessage(context);
        // Strict mode only affects the unsupported-version case; a stored error is reported as an
        // error either way.
        final boolean strict = CommonsFacts.SPECIFIED_STRICT_MODE.isTrue(context);
        if (error.isPresent()) {
            final Throwable e = error.get();
            assert e instanceof BaseException : "recommendation expected to be BaseException";
            reporter.addError(ConfigurationKeys.SELECTED_JAVA_VERSION,
                progressMessage,
                ((BaseException)e).getBaseMessage());
        } else {
            // With no error stored, get() expects the fact to hold a value.
            final JavaVersion version = ConfigurationKeys.SELECTED_JAVA_VERSION.getValue(context).get();
            // A major version missing from MIN_SUPPORTED_VERSIONS gives null. That case counts as
            // unsupported, just like a version older than the listed minimum.
            final JavaVersion lowestSupported = JavaVersion.MIN_SUPPORTED_VERSIONS.get(version.getMajor());
            // Example: if the entry for major 11 is newer than the selected 11 build, the version
            // is reported; a major with no entry is reported whatever its minor version.
            if (lowestSupported == null || version.isLessThan(lowestSupported)) {
                if (strict) {
                    reporter.addError(ConfigurationKeys.SELECTED_JAVA_VERSION,
                        progressMessage,
                        new UnsupportedJavaVersionMessage(version.toString(), strict));
                } else {
                    reporter.addWarning(ConfigurationKeys.SELECTED_JAVA_VERSION,
                        progressMessage,
                        new UnsupportedJavaVersionMessage(version.toString(), strict));
                }
            }
        }
    }
}
