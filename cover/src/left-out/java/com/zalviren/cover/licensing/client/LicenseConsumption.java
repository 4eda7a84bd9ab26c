/*
 * Tracks use of licensed features against a LicenseSpring license, keeping a local reserve of
 * units so that a consume call covered by the reserve only decrements a counter. start configures
 * the shared LicenseManager and then installs a JVM shutdown hook that gives unused reserved units
 * back; close removes that hook. Reserving and releasing change the license's local feature
 * consumption and then call syncConsumptions, which sends pending local counts to the license
 * service, clears them and saves the license. A BaseException thrown by those SafeExecutor calls
 * is caught and ignored.
 */
package com.zalviren.cover.licensing.client;

import com.zalviren.cover.analytics.tracking.AnalyticsContext;
import com.zalviren.cover.analytics.tracking.AnalyticsEvents;
import com.zalviren.cover.analytics.tracking.AnalyticsKeys;
import com.zalviren.cover.commons.messages.MessageSource;
import com.zalviren.cover.exception.BaseException;
import com.zalviren.cover.licensing.LicenseStatus;
import com.zalviren.cover.licensing.features.LicenseFeature2;
import com.zalviren.cover.message.licensing.OfflineLicenseNotActivatedMessage;
import com.zalviren.cover.sandbox.execution.SafeExecutor;
import com.zalviren.cover.text.ProductStrings;
import com.licensespring.IdentityProvider;
import com.licensespring.License;
import com.licensespring.LicenseManager;
import com.licensespring.LicenseSpringConfiguration;
import com.licensespring.identity.HardwareIdStrategy;
import com.licensespring.model.LicenseFeature;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class LicenseConsumption extends AbstractLicense {

    /**
     * Hook thread registered with the runtime; non-null from installShutdownHook until close
     * removes it, which is what both methods test.
     */
    private Thread shutdownHook;
    /**
     * Units already added to the license's feature consumption but not yet used by consume; a
     * single counter, not kept per feature.
     */
    private int reservedConsumption;

    @SuppressWarnings("WeakerAccess")
    public LicenseConsumption(AnalyticsContext analytics, MessageSource messages) {
        this(analytics, HardwareIdStrategy.NO_DISK_HARDWARE_ID, messages);
    }

    @SuppressWarnings("WeakerAccess")
    public LicenseConsumption(AnalyticsContext analytics, IdentityProvider identityProvider, MessageSource messages) {
        super(analytics, false, identityProvider, messages);
    }

    @Override
    @SuppressWarnings("WeakerAccess")
    public final void start() {
        LicenseManager licenseManager = LicenseManager.getInstance();
        // Uses the process-wide LicenseManager singleton, the same one verifyLicense and
        // syncConsumptions call checkLicense on.
        configure(licenseManager, createConfigurationBuilder());
    }

    @Override
    final void configure(LicenseManager licenseManager, LicenseSpringConfiguration.ClientConfigurationBuilder configurationBuilder) {
        super.configure(licenseManager, configurationBuilder);
        // Runs after the base configuration, so the hook is only installed once that configuration
        // has returned without throwing.
        installShutdownHook();
    }

    @Override
    public void close() {
        super.close();
        // Removing the hook keeps the JVM from calling releaseReserved on this instance at exit
        // after it has been closed.
        if (shutdownHook != null) {
            Runtime.getRuntime().removeShutdownHook(shutdownHook);
            shutdownHook = null;
            log("Shutdown hook removed");
        }
    }

    @Override
    public final void verifyLicense() {
        // Pending local consumptions are pushed before checkLicense, so the check sees server
        // totals that include them; with no license, an error is raised only in offline mode and
        // online nothing happens.
        SafeExecutor.run(() -> {
            License license = getLicense();
            if (license != null) {
                syncConsumptions();
                LicenseManager.getInstance().checkLicense(license);
            } else if (LicenseStatus.isOffline()) {
                throw new BaseException(new OfflineLicenseNotActivatedMessage());
            }
            return null;
        }, messages, null);
    }

    /**
     * Empty when the feature is not on the license or either SafeExecutor call yields empty.
     */
    private Optional<Integer> availableConsumption(LicenseFeature2 feature) {
        Optional<Integer> total = SafeExecutor.run(
                () -> findFeature(feature).map(LicenseFeature::getMaxConsumption),
                messages,
                null);
        Optional<Integer> used = SafeExecutor.run(() -> {
                    Optional<LicenseFeature> licenseFeature = findFeature(feature);
                    if (licenseFeature.isPresent()) {
                        License license = getLicense();
                        int localUsed = license.getLocalFeatureConsumptions().getOrDefault(feature.getCode(), 0);

                        // Used is the server total plus unsynced local use minus the reserve, so
                        // reserved units still count as available: total 40, local 15, reserved 10
                        // gives 45.
                        return Optional.of(licenseFeature.get().getTotalConsumptions() + localUsed - reservedConsumption);
                    }
                    return Optional.empty();
                },
                messages,
                null);
        if (total.isPresent() && used.isPresent()) {
            // a negative consumption is reported to analytics
            used.filter((used1) -> used1 < 0)
                    .ifPresent(negativeConsumption -> {
                        License license = getLicense();
                        analytics.track(
                                AnalyticsEvents.of(
                                        AnalyticsKeys.NEGATIVE_CONSUMPTION,
                                        AnalyticsKeys.LICENSE_KEY, license != null ? license.getIdentity().getLicenseKey() : "Unknown",
                                        AnalyticsKeys.CONSUMPTION, String.valueOf(negativeConsumption),
                                        AnalyticsKeys.MAX_CONSUMPTION, String.valueOf(total.get()),
                                        AnalyticsKeys.DETAIL, AnalyticsKeys.DETAIL_VALUE
                                )
                        );
                    });
            // With maxConsumption 100 and used 45 this returns 55; a negative used makes the
            // result larger than the maximum.
            return Optional.of(total.get() - used.get());
        }
        return Optional.empty();
    }

    @Override
    public final boolean hasAvailableFeature(LicenseFeature2 feature) {
        // An unknown availability counts as unavailable, as does zero or a negative value.
        return availableConsumption(feature).map(it -> it > 0).orElse(false);
    }

    @Override
    public final void refill(LicenseFeature2 feature) {
        // Only an empty reserve is topped up; a partly used one is left until consume drains it.
        if (reservedConsumption > 0) {
            return;
        }
        final int consumptionSliceSize = 10;
        // With 4 units available this reserves min(10, 4) = 4.
        reserveConsumption(feature, consumptionSliceSize);
    }

    private void reserveConsumption(LicenseFeature2 feature, int consumptionSliceSize) {
        Optional<Integer> availableConsumption = availableConsumption(feature);
        if (!availableConsumption.isPresent()) {
            return;
        }
        // Caps the reservation at what is available: 25 available reserves 10, 3 available
        // reserves 3.
        int consumption = Math.min(consumptionSliceSize, availableConsumption.get());
        if (consumption == 0) {
            return;
        }
        try {
            SafeExecutor.run(() -> {
                        License license = getLicense();
                        license.increaseFeatureConsumption(feature.getCode(), consumption);
                        syncConsumptions();
                        return null;
                    },
                    messages,
                    null);
        } catch (BaseException notOfflineAware) {
            // fine we tried we give up
        }
        // Sits after the try, so the counter grows by consumption whether or not the license
        // update inside it succeeded.
        reservedConsumption += consumption;
    }

    @Override
    public final void releaseReserved(LicenseFeature2 feature) {
        if (reservedConsumption <= 0) {
            return;
        }
        // The counter is cleared before the license call, so a failing release still leaves it at
        // zero and the same units are not released again by a later call.
        int toRelease = reservedConsumption;
        reservedConsumption = 0;
        try {
            SafeExecutor.run(() -> {
                        License license = getLicense();
                        // A negative increase hands the unused units back to the license's local
                        // feature consumption, which syncConsumptions then sends to the service.
                        license.increaseFeatureConsumption(feature.getCode(), -toRelease);
                        syncConsumptions();
                        return null;
                    },
                    messages,
                    null);
        } catch (BaseException notOfflineAware) {
            // fine we tried we give up
        }
    }

    @Override
    public final void consume(LicenseFeature2 feature, int amount) {
        // When the reserve covers the whole amount, no license access happens at all.
        if (reservedConsumption >= amount) {
            reservedConsumption -= amount;
            return;
        }
        if (!hasAvailableFeature(feature)) {
            return;
        }
        final int refillSize = 10;
        // get() is safe here because hasAvailableFeature just saw a present, positive value;
        // availability is recomputed rather than reused.
        int amountToConsume = Math.min(amount, availableConsumption(feature).get());
        if (amountToConsume > reservedConsumption) {
            // Reserves the shortfall plus 10 more: amount 7, reserve 3, available 50 gives
            // overflow 14, the reserve becomes 17 and ends at 10. If availability caps the amount
            // at or below the reserve, the reserve alone pays.
            int overflow = amountToConsume + refillSize - reservedConsumption;
            reserveConsumption(feature, overflow);
        }
        reservedConsumption -= amountToConsume;
    }

    @Override
    public final void syncConsumptions() {
        License license = getLicense();

        // Without an activated license there is nothing to send or check.
        if (license == null) {
            return;
        }

        try {
            SafeExecutor.run(() -> {
                        License license2 = getLicense();
                        assert license2 != null : ProductStrings.LICENSE_MISSING;

                        // Reads the License's private fields localConsumptions,
                        // localFeatureConsumptions and LOCK by reflection; if a field is absent,
                        // getDeclaredField throws NoSuchFieldException inside SafeExecutor.
                        Field localConsumptionsF = license2.getClass().getDeclaredField("localConsumptions");
                        Field localFeatureConsumptionsF = license2.getClass().getDeclaredField("localFeatureConsumptions");
                        Field lockF = license2.getClass().getDeclaredField("LOCK");
                        localConsumptionsF.setAccessible(true);
                        localFeatureConsumptionsF.setAccessible(true);
                        lockF.setAccessible(true);

                        @SuppressWarnings("unchecked")
                        Map<String, Integer> localConsumptions = (Map) localFeatureConsumptionsF.get(license2);
                        int localConsumptionCount = (Integer) localConsumptionsF.get(license2);
                        Object lock = lockF.get(license2);
                        // When there is neither a license-level count nor any per-feature entry,
                        // the service calls are skipped, but the license is still checked below.
                        if (localConsumptionCount == 0 &&
                                (localConsumptions == null || localConsumptions.size() == 0)) {
                            // ok nothing to sync
                        } else {
                            // Synchronizes on the object held in the license's LOCK field while
                            // the counts are sent and reset.
                            synchronized (lock) {
                                try {
                                    if (localConsumptionCount != 0) {
                                        license2.getService().addConsumption(
                                                license2.getIdentity(),
                                                localConsumptionCount);
                                    }
                                    if (localConsumptions != null) {
                                        for (Map.Entry<String, Integer> entry : localConsumptions.entrySet()) {
                                            // Each feature's pending count goes to the service as
                                            // a separate call, in map iteration order.
                                            license2.getService().addFeatureConsumption(
                                                    license2.getIdentity(),
                                                    entry.getKey(),
                                                    entry.getValue());
                                        }
                                    }

                                    // reset
                                    localConsumptionsF.set(license2, 0);
                                    // Both resets run only if every service call returned, so a
                                    // failing call leaves the local counts in place to be sent
                                    // again; the finally block saves the license either way.
                                    localFeatureConsumptionsF.set(license2, new LinkedHashMap<>());
                                } finally {
                                    // save
                                    license2.getRepository().save(license2);
                                }
                            }
                        }
                        // Checks the license captured before the lambda, whether or not anything
                        // was sent.
                        LicenseManager.getInstance().checkLicense(license);
                        return null;
                    },
                    messages,
                    null);
        } catch (BaseException notOfflineAware) {
            // fine we tried we give up
        }
    }

    private void installShutdownHook() {
        if (shutdownHook != null) {
            log("Shutdown hook installation aborted - hook already installed");
            return;
        }
        shutdownHook = new Thread(() -> {
            log("Shutdown hook start");
            // Only METHODS_TESTED is released at exit, so the whole shared reserve is given back
            // under that feature's code.
            LicenseConsumption.this.releaseReserved(LicenseFeature2.METHODS_TESTED);
            log("Shutdown hook finish");
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        log("Shutdown hook installed");
    }

    private static void log(String s) {
        // Output goes to stderr only when the system property is set to "true", as
        // Boolean.getBoolean reads it.
        if (Boolean.getBoolean("com.zalviren.shutdownhook.log.enabled")) {
            System.err.println(s);
        }
    }

    @Override
    protected final String getLicenseName() {
        return ProductStrings.LICENSE_NAME;
    }

}
