/*
 * Runs the LicenseSpring manager in offline mode with the offline telemetry sink and the identity
 * provider chosen by the caller. initialize configures the shared LicenseManager instance, and if
 * configuration fails with a BaseException it is logged and initialization carries on.
 * checkLicense runs a local check of the current license through SafeExecutor, with
 * errorHandler::execute as the failure mapping, and rejects a license that lacks the offline-mode
 * capability. Activation limits, hardware id and feature consumption do nothing or return empty
 * values here.
 */
package com.zalviren.cover.licensing.spring;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.licensing.OfflineModeNotSupportedMessage;
import com.zalviren.cover.licensing.LicenseFiles;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.licensespring.IdentityProvider;
import com.licensespring.License;
import com.licensespring.LicenseManager;
import com.licensespring.LicenseSpringConfiguration;

import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;

import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.licensing.model.LicenseCapability;

/**
 * License manager for a license with the offline-mode feature.
 */
public class OfflineLicenseStrategy extends LicenseSpringManager {

    private static final Logger logger = LoggerFactory.getLogger(OfflineLicenseStrategy.class);

    public OfflineLicenseStrategy(IdentityProvider identityProvider, MessageFormatter errorMessageResolver) {
        super(
            TelemetrySink.OFFLINE,
            true, // offlineMode
            identityProvider,
            errorMessageResolver
        );
    }

    //////////////// OVERRIDE-ABLES ////////////////////////////////

    @Override
    protected final String getLicenseManagerType() {
        return "LicenseSpringOffline";
    }

    @Override
    public final void initialize() {
        // Configures the process-wide LicenseManager singleton with the builder prepared by the
        // base class.
        configure(LicenseManager.getInstance(), createConfigurationBuilder());
    }

    @Override
    final void configure(LicenseManager manager, LicenseSpringConfiguration.ClientConfigurationBuilder builder) {
        try {
            logger.debug("initializeManager for Offline");
            super.configure(manager, builder);
        } catch (BaseException e) {
            // The failure is swallowed, so initialize returns normally even when the manager was
            // left unconfigured.
            logger.debug("A problem occurred trying to initialise the LicenseManager, but carrying on regardless", e);
        }
    }

    @Override
    public final void checkLicense() {
        logger.debug("checkLicense for Offline");
        //during the checkLicense for the offline mode, we want to double check that the feature is supported or not.
        SafeExecutor.run(
            () -> {
                License currentLicense = getCurrentLicense();
                // With no current license the check does nothing and returns null.
                if (currentLicense != null) {
                    // Any exception from the local check or from the feature test is handed to
                    // errorHandler::execute by SafeExecutor.
                    currentLicense.localCheck();
                    if (!super.hasFeature(LicenseCapability.OFFLINE_MODE)) {
                        // The message reports the license key and the absolute license file path.
                        throw new BaseException(new OfflineModeNotSupportedMessage(
                            super.getLicenseInfo().getLicenseKey(),
                            LicenseFiles.getLicensePath().toAbsolutePath()
                        ));
                    }
                }
                return null;
            },
            errorHandler::execute,
            null
        );
    }

    //////////////// UNSUPPORTED CAPABILITIES ////////////////////////

    @Override
    public final Optional<Integer> getMaxActivations(LicenseCapability capability) {
        // unsupported
        return Optional.empty();
    }

    @Override
    public final boolean supportsMode(LicenseCapability capability) {
        // Every capability is reported as supported, whatever is passed.
        return true;
    }

    @Override
    public final void setLimit(LicenseCapability capability, int limit) {
        // No-op
    }

    @Nullable
    @Override
    public final String getHardwareId() {
        // Unsupported
        return null;
    }

    @Override
    public final void releaseFeature(LicenseCapability capability) {
        // No-op in offline-mode
    }

    @Override
    public final void consumeFeature(LicenseCapability capability) {
        // No-op in offline-mode
    }
}
