package com.zalviren.scanner;

import com.zalviren.indexer.ClassIndexer;

/**
 * A source of jobs of {@link ScanJob} that can be run as a batch.
 *
 */
public interface ScanSource {
    /**
     * Returns whether removal of missing files was deferred for this run.
     */
    boolean runOn(ClassIndexer classIndexer);

    /**
     * Count the total number of files in the scan list.
     *
     * @return number of files.
     */
    int totalFiles();
}
