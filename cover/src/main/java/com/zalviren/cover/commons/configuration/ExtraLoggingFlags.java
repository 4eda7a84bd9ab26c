/*
 * Turns the extra logging setting into fixed boolean switches, read once from the shared
 * CoverConfig when this class initializes, so later changes to the setting are not seen. Each
 * switch is true when its exact flag name appears in the set, making a check a plain field read.
 */
package com.zalviren.cover.commons.configuration;

import java.util.Set;

/**
 * Store for debugging configurations
 *
 * @see CoverConfig#getExtraLoggingFlags()
 */
public final class ExtraLoggingFlags {

    public static final boolean dataflowEnabled;
    public static final boolean providerEnabled;
    public static final boolean providerDetailEnabled;
    public static final boolean fuzzingLoopEnabled;
    public static final boolean assertionGenerationDetailEnabled;
    public static final boolean workerThreadsDetailEnabled;
    public static final boolean coverageFilteringEnabled;

    static {
        // Matching is exact and case-sensitive, so "Dataflow" or " dataflow" enables nothing.
        Set<String> extraFlags = CoverConfig.getInstance().getExtraLoggingFlags();
        boolean logListeners = extraFlags.contains("listeners");
        dataflowEnabled = extraFlags.contains("dataflow");
        providerDetailEnabled = extraFlags.contains("provider-detail");
        // provider-detail implies provider: the flag "provider-detail" alone sets both fields
        // true.
        providerEnabled = providerDetailEnabled || extraFlags.contains("provider");
        fuzzingLoopEnabled = extraFlags.contains("fuzzing-loop");
        assertionGenerationDetailEnabled = extraFlags.contains("assertion-generation-detail");
        logListeners = extraFlags.contains("annotation-parsing");
        logListeners = extraFlags.contains("jacoco-instrumentation");
        workerThreadsDetailEnabled = extraFlags.contains("worker-threads-detail");
        coverageFilteringEnabled = extraFlags.contains("coverage-filtering");
    }
}
