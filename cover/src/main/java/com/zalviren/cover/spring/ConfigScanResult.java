package com.zalviren.cover.spring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * Result of scanning an XML configuration file for Spring components.
 */
public final class ConfigScanResult {

    private Collection<String> excludedClasses;
    private Collection<String> includedClasses;
    private Collection<String> componentClasses;

    /**
     * False only for the no-argument constructor. Any result built from collections, even empty
     * ones, counts as configured.
     */
    private boolean configured;

    /**
     * Helper for constructing results.
     *
     * <p>This collects elements that are later turned into a ConfigScanResult.
     */
    public static final class ConfigScanResultBuilder {

        private Collection<String> excludedClasses = new ArrayList<>();
        private Collection<String> includedClasses = new ArrayList<>();
        private Collection<String> componentClasses = new ArrayList<>();

        /**
         * Records a class that is excluded from a test and/or a class that is
         * included in a test.
         *
         * <p>Both excluded and included classes can be recorded at once.
         *
         * @param included included class or null if no class included
         * @param excluded excluded class or null if no class excluded
         */
        public void addClassEntry(String included, String excluded) {
            // Each argument is checked on its own, so either class may be recorded alone.
            // Duplicate names are kept, since the lists do not deduplicate.
            String baseName = excluded;
            if (baseName != null) {
                excludedClasses.add(baseName);
            }
            baseName = included;
            if (baseName != null) {
                includedClasses.add(baseName);
            }
        }

        /**
         * Always yields a configured result, even when nothing was recorded.
         */
        ConfigScanResult build() {
            return new ConfigScanResult(excludedClasses, includedClasses, componentClasses);
        }

        /** add a component class name */
        public void addComponent(String component) {
            if (component != null) {
                componentClasses.add(component);
            }
        }
    }

    /**
     * An empty scan result that is not marked as configured.
     */
    public ConfigScanResult() {
        // The empty lists are immutable, the same as the copies made by the other constructor.
        excludedClasses = Collections.emptyList();
        includedClasses = Collections.emptyList();
        componentClasses = Collections.emptyList();
        this.configured = false;
    }

    public ConfigScanResult(Collection<String> excludedClasses,
                            Collection<String> includedClasses,
                            Collection<String> componentClasses) {
        // Each input is copied, so later additions to a builder's lists do not change a result
        // that was already built.
        this.excludedClasses = Collections.unmodifiableList(new ArrayList<>(excludedClasses));
        this.includedClasses = Collections.unmodifiableList(new ArrayList<>(includedClasses));
        this.componentClasses = Collections.unmodifiableList(new ArrayList<>(componentClasses));
        this.configured = true;
    }

    /** names of excluded classes */
    public final Collection<String> getExcludedClasses() {
        return excludedClasses;
    }

    /** names of included classes in the Spring configuration XML */
    public final Collection<String> getIncludedClasses() {
        return includedClasses;
    }

    /** names of component classes for auto detection */
    public final Collection<String> getComponentClasses() {
        return componentClasses;
    }

    public final boolean isConfigured() {
        return configured;
    }
}
