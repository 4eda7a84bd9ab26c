package com.zalviren.cover.licensing.spring;

import com.licensespring.IdentityProvider;
import com.licensespring.License;
import com.licensespring.LicenseSpringConfiguration;
import com.licensespring.identity.HardwareIdStrategy;
import com.licensespring.internal.services.EncryptedFileLicenseRepository;
import com.licensespring.internal.services.LicenseRepository;
import com.licensespring.model.exceptions.LicenseSpringException;
import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.jetbrains.annotations.VisibleForTesting;
import org.slf4j.Logger;

import oshi.PlatformEnum;

import com.zalviren.cover.analytics.reporting.TelemetrySink;
import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.licensing.model.LicenseCapability;
import com.zalviren.cover.licensing.api.LicenseService;

/**
 * Factory which returns an appropriate license service based on
 * what has been configured in the license file and the identity provider it was issued with.
 */
public class LicenseStrategyFactory {
    private static final Logger logger = LoggerFactory.getLogger(LicenseStrategyFactory.class);

    /**
     * License settings read from the license file.
     */
    static final class LicenseState {
        /**
         * An immutable snapshot taken from one read of the license file.
         */
        final boolean offlineMode;
        final boolean hardwareAgnostic;
        final IdentityProvider identityProvider;
        final String licenseKey;

        LicenseState(
            boolean offlineMode,
            boolean hardwareAgnostic,
            IdentityProvider identityProvider,
            String licenseKey
        ) {
            this.offlineMode = offlineMode;
            this.hardwareAgnostic = hardwareAgnostic;
            this.identityProvider = identityProvider;
            this.licenseKey = licenseKey;
        }
    }

    /**
     * @return Whether the current license is set to be offline or not
     */
    public static boolean isOfflineMode() {
        // The license file is read again on every call. A missing or unreadable file counts as not
        // offline.
        LicenseState licenseState = readLicenseState(
            LicenseSpringSupport.getLicenseDir(),
            LicenseStrategyFactory::resolveIdentityProvider
        );
        if (licenseState == null) {
            return false;
        }
        return licenseState.offlineMode;
    }

    /**
     * Determines which strategy should be used based on whether there is a valid license file and the
     * contents of that license.
     * @param sink the telemetry sink passed to the online strategy
     * @param errorMessageResolver the resolver passed to the created strategy
     * @return the license service for the current license
     */
    public static LicenseService createStrategy(
        TelemetrySink sink,
        MessageFormatter errorMessageResolver
    ) {
        // Without a readable license, the proxy is created without an identity provider from the
        // file.
        Path licenseDir = LicenseSpringSupport.getLicenseDir();
        LicenseState licenseState = readLicenseState(
                licenseDir,
                LicenseStrategyFactory::resolveIdentityProvider
        );
        if (licenseState == null) {
            return new LicenseSpringProxy(sink, errorMessageResolver);
        }
        // A license that is not hardware agnostic does not keep its identity provider with the no-disk provider
        if (
                LicenseSpringSupport.NO_DISK_ID_PROVIDER.equals(licenseState.identityProvider) &&
                !licenseState.hardwareAgnostic
        ) {
            // In this case the stored provider is not passed on, and the same fallback as for a
            // missing license is used.
            return new LicenseSpringProxy(sink, errorMessageResolver);
        }
        if (licenseState.offlineMode) {
            return new OfflineLicenseStrategy(
                licenseState.identityProvider,
                errorMessageResolver
            );
        } else {
            return new LicenseSpringProxy(
                sink,
                licenseState.identityProvider,
                errorMessageResolver
            );
        }
    }

    @Nullable
    public static String getLicenseKey() {
        // Returns null when there is no readable license file.
        LicenseState licenseState = readLicenseState(
            LicenseSpringSupport.getLicenseDir(),
            LicenseStrategyFactory::resolveIdentityProvider
        );
        if (licenseState == null) {
            return null;
        }
        return licenseState.licenseKey;
    }

    /**
     * Any LicenseSpringException gives null, so callers cannot tell a missing file from an
     * unreadable one. Offline mode keeps this read from contacting the server.
     */
    @Nullable
    private static License loadLicense(Path licenseDir) {
        // The license file is read offline with the no-disk hardware id provider.
        String licensePathStr = licenseDir.toAbsolutePath().toString();
        IdentityProvider idProvider = HardwareIdStrategy.NO_DISK_HARDWARE_ID;
        LicenseSpringConfiguration configuration = LicenseConfigurations
            .createBaseConfiguration()
            .licenseFilePath(licensePathStr)
            .offlineMode(true)
            .identityProvider(idProvider)
            .build();
        try {
            LicenseRepository licenseRepository = new EncryptedFileLicenseRepository(configuration);
            return licenseRepository.load();
        } catch (LicenseSpringException unused) {
            return null;
        }
    }

    @Nullable
    private static LicenseState readLicenseState(
        Path licenseDir,
        Function<String, IdentityProvider> identityProviderResolver
    ) {
        // Each mode flag depends only on whether the feature is present, not on its values.
        License currentLicense = loadLicense(licenseDir);
        if (currentLicense == null) {
            return null;
        }
        boolean offlineMode = LicenseSpringSupport
            .findFeature(currentLicense, LicenseCapability.OFFLINE_MODE)
            .isPresent();
        boolean hardwareAgnostic = LicenseSpringSupport
            .findFeature(currentLicense, LicenseCapability.HARDWARE_AGNOSTIC)
            .isPresent();
        String base64TBC1Value = currentLicense.getHardwareId();
        // The stored hardware id selects the provider whose key produced it.
        IdentityProvider idProvider = identityProviderResolver.apply(base64TBC1Value);
        String licenseKey = currentLicense.getIdentity().getLicenseKey();
        return new LicenseState(offlineMode, hardwareAgnostic, idProvider, licenseKey);
    }

    /**
     * Derives the IdentityProvider strategy from the hardware id key stored in the license.
     * @param base64EncodedToBeConfirmed the hardware id value from the license file.
     * @return the matching provider, or the no-disk provider if none matches
     */
    private static IdentityProvider resolveIdentityProvider(String base64EncodedToBeConfirmed) {
        // Order matters here. The auto key is computed from the machine and may fail, so a license
        // with the no-disk key returns before that computation runs. A value that matches nothing
        // falls back to HardwareIdStrategy.NO_DISK_HARDWARE_ID, not to
        // LicenseSpringSupport.NO_DISK_ID_PROVIDER.
        if (HardwareIdStrategy.NO_DISK_HARDWARE_ID.getKey().equals(base64EncodedToBeConfirmed)) {
            return HardwareIdStrategy.NO_DISK_HARDWARE_ID;
        }

        if (
            isAutoHardwareId(base64EncodedToBeConfirmed, HardwareIdStrategy.AUTO_HARDWARE_ID, logger)
        ) {
            return HardwareIdStrategy.AUTO_HARDWARE_ID;
        }

        if (LicenseSpringSupport.NO_DISK_ID_PROVIDER.getKey().equals(base64EncodedToBeConfirmed)) {
            return LicenseSpringSupport.NO_DISK_ID_PROVIDER;
        }

        return HardwareIdStrategy.NO_DISK_HARDWARE_ID;
    }

    /**
     * @param base64EncodedToBeConfirmed          The hardware id value from the license file
     * @param autoHardwareIdProvider   the provider to check this key on
     * @param logger the logger that receives failures
     * @return true if the provider's key matches the value, false if it differs or cannot be computed.
     */
    @VisibleForTesting
    private static boolean isAutoHardwareId(
        String base64EncodedToBeConfirmed,
        HardwareIdStrategy autoHardwareIdProvider,
        Logger logger
    ) {
        // Never throws. LinkageError is caught as well, so a failure to load native code gives
        // false instead of stopping strategy selection.
        try {
            return autoHardwareIdProvider.getKey().equals(base64EncodedToBeConfirmed);
        } catch (LinkageError | Exception e) {
            final PlatformEnum platformEnum = PlatformEnum.getValue(Platform.getOSType());
            String errorMessage = String.format(
                "HardwareIdStrategy.AUTO_HARDWARE_ID.getKey() for platform %s fails with exception",
                platformEnum.getName()
            );

            // Only Windows gets the extra registry diagnostics. Other platforms just log the
            // failure.
            if (platformEnum != PlatformEnum.WINDOWS) {
                logger.debug(errorMessage, e);
                return false;
            }

            // On Windows, collect errors from reading the performance counter registry values
            final String[] performanceKeys = { "PerfOS", "PerfProc", "PerfDisk" };
            final String disablePerformanceKeyValue = "Disable Performance Counters";
            List<String> errors = new ArrayList<>();
            // Each value is read only to find out whether reading it fails. A failure on one key
            // does not stop the checks on the others.
            for (String performanceKey : performanceKeys) {
                String registryKey = String.format(
                    "SYSTEM\\CurrentControlSet\\Services\\%s\\Performance",
                    performanceKey
                );
                try {
                    if (
                        Advapi32Util.registryValueExists(
                            WinReg.HKEY_LOCAL_MACHINE,
                            registryKey,
                            disablePerformanceKeyValue
                        )
                    ) {
                        // The value read here is discarded. Only an exception from this call
                        // matters.
                        Advapi32Util.registryGetIntValue(
                            WinReg.HKEY_LOCAL_MACHINE,
                            registryKey,
                            disablePerformanceKeyValue
                        );
                    }
                } catch (Exception keyReadException) {
                    errors.add(registryKey + ": " + keyReadException.getMessage());
                }
            }
            // If every registry read succeeded, the original failure is logged instead.
            if (errors.isEmpty()) {
                logger.debug(errorMessage, e);
            } else {
                logger.debug(
                    "HardwareIdStrategy.AUTO_HARDWARE_ID.getKey() for platform {} fails reading registry keys: {}",
                    platformEnum.getName(),
                    String.join(", ", errors)
                );
            }
            // Returning false lets resolveIdentityProvider go on to the remaining keys.
            return false;
        }
    }

    /**
     * Only static methods, so no instances are created.
     */
    private LicenseStrategyFactory() {}
}
