/*
 * Turns whatever a LicenseSpring call threw into a BaseException that carries a specific licensing
 * message. execute rethrows the throwable so that the ordered catch clauses can sort it by type.
 * Server exceptions are mapped by their error code in getErrorFromServer, and other library
 * exceptions are matched on substrings of their message text in getErrorFromLibrary. The
 * licenseManager is read only when a server code needs the current license. The licenseFilePath is
 * supplied through setLicenseFilePath and passed into the file-related messages. Anything that
 * cannot be classified is logged at debug level and reported as an unexpected licensing error.
 */
package com.zalviren.cover.licensing.spring;

import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.licensing.ExpiredLicenseMessage;
import com.zalviren.cover.message.licensing.LicenseAccessDeniedMessage;
import com.zalviren.cover.message.licensing.LicenseActivationsExceededMessage;
import com.zalviren.cover.message.licensing.LicenseCorruptedMessage;
import com.zalviren.cover.message.licensing.LicenseEncryptionMessage;
import com.zalviren.cover.message.licensing.LicenseFileNotFoundMessage;
import com.zalviren.cover.message.licensing.LicenseHardwareIdMessage;
import com.zalviren.cover.message.licensing.LicenseKeyNotFoundMessage;
import com.zalviren.cover.message.licensing.LicenseLimitExceededMessage;
import com.zalviren.cover.message.licensing.LicenseNotActiveMessage;
import com.zalviren.cover.message.licensing.LicenseNotEnabledMessage;
import com.zalviren.cover.message.licensing.LicenseReadOnlyMessage;
import com.zalviren.cover.message.licensing.LicenseServerCertificateMessage;
import com.zalviren.cover.message.licensing.LicenseServerConnectionMessage;
import com.zalviren.cover.message.licensing.LicenseUnexpectedMessage;
import com.zalviren.cover.message.licensing.LicenseVerificationMessage;
import com.zalviren.cover.message.licensing.OfflineModeInvalidStateMessage;
import com.zalviren.cover.licensing.LicenseFiles;
import com.licensespring.License;
import com.licensespring.LicenseManager;
import com.licensespring.model.ErrorResponse;
import com.licensespring.model.LicenseType;
import com.licensespring.model.exceptions.LicenseSpringException;
import com.licensespring.model.exceptions.LicenseSpringServerException;
import com.licensespring.model.exceptions.infrastructure.ConnectionException;
import com.licensespring.model.exceptions.validation.ConsumptionException;
import com.licensespring.model.exceptions.validation.LicenseExpiredException;

import java.nio.file.AccessDeniedException;
import java.nio.file.Path;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.Marker;

import com.zalviren.cover.commons.dependency.JavaVersion;
import com.zalviren.cover.logging.LoggerFactory;

/**
 * Handles exceptions that are thrown by LicenseSpring calls.
 *
 * @see com.licensespring.LicenseManager
 */
public class LicenseExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(LicenseExceptionHandler.class);
    /**
     * Every unexpected-case debug log below is tagged with this marker, except the missing-license
     * log in the activation branch.
     */
    private static final Marker marker = LoggerFactory.getMarker();

    /**
     * Read only for the "license_activated_max_times" and "license_not_active" server codes, to
     * get the locally held current license.
     */
    private final LicenseManager licenseManager;
    /**
     * Stays null until setLicenseFilePath is called, and is passed unchanged into the
     * verification, corrupted and read-only messages, so those messages may receive null.
     */
    @Nullable
    private Path licenseFilePath;

    public LicenseExceptionHandler(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * Returns a message for each recognised server code. A missing ErrorResponse or an unknown
     * code gives LicenseUnexpectedMessage after a debug log, and "license_not_active" can throw
     * instead of returning.
     */
    private BaseMessage getErrorFromServer(LicenseSpringServerException exception) {
        ErrorResponse error = exception.getServerError();
        if (error == null) {
            logger.debug(
                marker,
                "Unexpected licensing exception: LicenseSpringServerException without cause",
                exception
            );
            return new LicenseUnexpectedMessage();
        }
        License currentLicense;
        switch (error.getCode()) {
            case "license_not_found":
                return new LicenseKeyNotFoundMessage();
            case "feature_not_enough_consumptions":
                return new LicenseLimitExceededMessage();
            case "license_not_enabled":
                return new LicenseNotEnabledMessage();
            case "license_expired":
            // Both expiry codes fall through to the same message.
            case "trial_expired":
                return new ExpiredLicenseMessage();
            case "license_activated_max_times":
                // The activation counts come from the current license. When there is none, the
                // message is built without counts.
                currentLicense = licenseManager.getCurrent();
                if (currentLicense != null) {
                    return new LicenseActivationsExceededMessage(
                        currentLicense.getMaxActivations(),
                        currentLicense.getTimesActivated()
                    );
                } else {
                    logger.debug("No license file found");
                    return new LicenseActivationsExceededMessage();
                }
            case "license_not_active":
                currentLicense = licenseManager.getCurrent();
                // With no current license this throws a BaseException for a missing license file
                // instead of returning a message.
                if (currentLicense == null) {
                    throw new BaseException(new LicenseFileNotFoundMessage());
                }
                if (currentLicense.getData().getLicenseType() == LicenseType.SUBSCRIPTION) {
                    // This is thrown while execute is already inside its
                    // LicenseSpringServerException catch clause. Sibling catch clauses do not
                    // handle exceptions raised inside a catch block, so this
                    // LicenseExpiredException leaves execute as it is.
                    throw new LicenseExpiredException();
                } else {
                    return new LicenseNotActiveMessage();
                }
            default:
                logger.debug(
                    marker,
                    "Unexpected licensing exception: " + "unknown cause code of LicenseSpringServerException",
                    exception
                );
                return new LicenseUnexpectedMessage();
        }
    }

    private BaseMessage getErrorFromLibrary(LicenseSpringException exception, JavaVersion javaVersion) {
        // The substring checks run in order and the first match wins, so a message containing
        // several of these phrases gets the earliest one.
        if (exception.getMessage().contains("Could not verify license")) {
            return new LicenseVerificationMessage(licenseFilePath);
        } else if (exception.getMessage().contains("licensefile corrupted")) {
            // A corrupted-file message is reported as an encryption problem on older runtimes. For
            // example, "1.8.151" gives LicenseEncryptionMessage and "1.8.202" gives
            // LicenseCorruptedMessage.
            if (javaVersion.isLessThan(JavaVersion.parseString("1.8.161"))) {
                return new LicenseEncryptionMessage(javaVersion);
            } else {
                return new LicenseCorruptedMessage(licenseFilePath);
            }
        } else if (exception.getMessage().contains("Error writing to license file")) {
            return new LicenseReadOnlyMessage(licenseFilePath);
        } else if (exception.getMessage().contains("Error in encrypting data for licensefile")) {
            return new LicenseEncryptionMessage(javaVersion);
        } else if (exception.getMessage().contains("Offline mode, cannot call APIs")) {
            // Uses the path from LicenseFiles, not the licenseFilePath field.
            return new OfflineModeInvalidStateMessage(LicenseFiles.getLicensePath());
        } else if (
            exception.getMessage().contains("Hardware ID changed") ||
                exception.getMessage().contains("Computer hardware configuration has been changed")
        ) {
            return new LicenseHardwareIdMessage();
        } else {
            logger.debug(
                marker,
                "Unexpected licensing exception: " + "LicenseSpringException with unexpected message ",
                exception
            );
            return new LicenseUnexpectedMessage();
        }
    }

    /**
     * Turns what a licensing task threw (SafeExecutor hands it here) into a BaseException carrying
     * a licensing message; it never returns normally. The specific LicenseSpring exceptions must
     * stay above LicenseSpringException, or they would be reported through the message-text rules
     * instead.
     */
    @Nullable
    public <ReturnType> ReturnType execute(Throwable thrown, @Nullable ReturnType errorFallback) {
        try {
            // Rethrowing lets the first matching catch clause pick the mapping by runtime type.
            throw thrown;
        } catch (LicenseSpringServerException e) {
            throw new BaseException(getErrorFromServer(e));
        } catch (LicenseExpiredException e) {
            throw new BaseException(new ExpiredLicenseMessage());
        } catch (ConsumptionException e) {
            throw new BaseException(new LicenseLimitExceededMessage());
        } catch (ConnectionException e) {
            // A failed certificate-path build is recognised by that class name appearing in the
            // connection error text. Any other connection failure becomes a plain connection
            // message.
            if (e.getMessage().contains("sun.security.provider.certpath.SunCertPathBuilderException")) {
                throw new BaseException(new LicenseServerCertificateMessage(e));
            }
            throw new BaseException(new LicenseServerConnectionMessage(e));
        } catch (LicenseSpringException e) {
            // The runtime version is read at failure time and only matters for the corrupted-file
            // check.
            JavaVersion javaVersion = JavaVersion.parseString(System.getProperty("java.version"));
            throw new BaseException(getErrorFromLibrary(e, javaVersion));
        } catch (AccessDeniedException e) {
            throw new BaseException(new LicenseAccessDeniedMessage(e, e.getFile()));
        } catch (BaseException e) {
            // A BaseException already carries its message, so it is passed on unchanged instead of
            // falling into the unexpected-Throwable clause.
            throw e;
        } catch (ThreadDeath | VirtualMachineError e) {
            // These fatal errors propagate unwrapped rather than being converted into a licensing
            // message.
            throw e;
        } catch (Throwable e) {
            logger.debug(marker, "Unexpected licensing exception: Unexpected Throwable", e);
            throw new BaseException(new LicenseUnexpectedMessage());
        }
    }

    public final void setLicenseFilePath(@Nullable Path licenseFilePath) {
        // Only messages built after this call see the new path.
        this.licenseFilePath = licenseFilePath;
    }
}
