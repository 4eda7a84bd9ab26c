package com.zalviren.scanner;

import com.zalviren.indexer.ClassIndexer.IndexUpdater;

/**
 * A unit of scanning work that is applied to an {@link IndexUpdater}.
 *
 */
public interface ScanJob {
    /**
     * ScanJobList sums countFiles once when the job is added, so the count should stay fixed
     * afterwards.
     */
    void scan(IndexUpdater indexUpdater);

    /**
     * The number of files covered by this job.
     */
    int countFiles();
}
