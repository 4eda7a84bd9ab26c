package com.zalviren.scanner;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.indexer.ClassIndexer.IndexUpdater;

import java.util.HashSet;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;

/**
 * A scan job over a particular list of files, each scanned from its own path.
 *
 */
public class FileListScanJob extends ScanJobList<RetryingFileScanJob> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileListScanJob.class);

    /**
     * {@inheritDoc}
     *
     * Overrides {@link ScanJobList#shouldDeferRemoval()} to enable the removal of files to be deferred.
     *
     * @return true
     */
    @Override
    public final boolean shouldDeferRemoval() {
        return true;
    }

    /**
     * Scans this set of files, then hands the set of scanned files to the updater so that
     * missing ones can be removed.
     *
     * @param indexUpdater which handles performing updates to the index.
     */
    @Override
    @SneakyThrows
    protected void scan(IndexUpdater indexUpdater) {
        // Removal runs only after every job has scanned. An interrupt thrown from super.scan skips
        // it.
        super.scan(indexUpdater);
        // Passes the files of this list's jobs; duplicate files collapse into one entry.
        indexUpdater.removeMissing(getJobs().stream().map(RetryingFileScanJob::getFile)
                .collect(Collectors.toCollection(HashSet::new)));
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }
}
