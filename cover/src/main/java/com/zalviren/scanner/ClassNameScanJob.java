/*
 * A scan job that hands its stored string to the updater's removeUnderPath instead of indexing
 * anything, and reports a fixed count of one file toward progress totals.
 */
package com.zalviren.scanner;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.indexer.ClassIndexer.IndexUpdater;

import org.slf4j.Logger;

/**
 * A {@link ScanJob} instance that removes the data beneath a given path.
 *
 */
public final class ClassNameScanJob implements ScanJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(RetryingFileScanJob.class);
    private String className;

    public ClassNameScanJob(String className) {
        this.className = className;
    }

    @Override
    public final void scan(IndexUpdater indexUpdater) {
        indexUpdater.removeUnderPath(className);
    }

    @Override
    public final int countFiles() {
        // Constant, whatever the string names.
        return 1;
    }
}
