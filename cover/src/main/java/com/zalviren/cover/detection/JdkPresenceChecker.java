/*
 * Checks that a JDK can be located on the system and that it contains javac, then stores true in
 * JDK_IS_PRESENT or stores the failure as that fact's error. Both failure paths throw a
 * BaseException, and the single catch turns it into the error.
 */
package com.zalviren.cover.detection;

import com.zalviren.cover.commons.rules.Facts;
import com.zalviren.cover.commons.system.JavaLocator;
import com.zalviren.cover.config.ConfigurationKeys;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.message.environment.JdkNotFoundMessage;

import java.nio.file.Path;
import java.util.Collections;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Checks the presence and validity of a JDK installation.
 */
public class JdkPresenceChecker extends DetectorBase {
    private static final Logger logger = LoggerFactory.getLogger(JdkPresenceChecker.class);

    public JdkPresenceChecker() {
        super(builder().produces(ConfigurationKeys.JDK_IS_PRESENT));
    }

    @Override
    protected final void check(final Facts factContext, final ProgressListener progressListener) {
        try {
            final Optional<Path> javaHome = JavaLocator.javaHomeFromEnv();
            final String javaHomeAsString = javaHome.map(Path::toString).orElse("not set");

            // Only this system lookup is tested for presence and searched for javac, and the
            // outcome does not depend on the environment lookup above.
            final Optional<Path> jdk = JavaLocator.javaHomeFromSystem();
            final String jdkAsString = jdk.map(Path::toString).orElse("not set");

            // When no JDK is found, the message gets no path and an empty list of javac locations.
            if (!jdk.isPresent()) {
                throw new BaseException(new JdkNotFoundMessage(null, Collections.emptyList()));
            }
            // A JDK without javac is reported with its path and the javac paths resolved for it.
            if (!JavaLocator.findJavac(jdk.get()).isPresent()) {
                throw new BaseException(new JdkNotFoundMessage(
                        jdk.get(),
                        JavaLocator.resolveJavacPaths(jdk.get())));
            }
            ConfigurationKeys.JDK_IS_PRESENT.set(factContext, Boolean.TRUE);
        } catch (BaseException e) {
            // Only BaseException is caught here, so any other exception from the lookups
            // propagates out of check.
            ConfigurationKeys.JDK_IS_PRESENT.setError(factContext, e);
        }
    }
}
