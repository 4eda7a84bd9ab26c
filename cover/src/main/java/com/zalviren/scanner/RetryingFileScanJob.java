/*
 * Indexes one file through the updater and retries on failure. scan starts a recursive retry chain
 * that sleeps 20 ms between attempts. The chain stops on success, on interruption, or after 50
 * retries with a warning.
 */
package com.zalviren.scanner;

import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.indexer.ClassIndexer.IndexUpdater;
import com.zalviren.indexer.util.AsmUtils;

import java.io.File;

import org.slf4j.Logger;

/**
 * A {@link ScanJob} that retries indexing a file a number of times when it fails.
 *
 */
public class RetryingFileScanJob implements ScanJob {
    private static Logger log = LoggerFactory.getLogger(RetryingFileScanJob.class);

    private File file;
    /**
     * Passed unchanged to indexFile on every attempt.
     */
    private boolean recursive;

    public RetryingFileScanJob(File file, boolean recursive) {
        this.file = file;
        this.recursive = recursive;
    }

    public File getFile() {
        return file;
    }

    @Override
    public final void scan(IndexUpdater indexUpdater) {
        scanWithRetry(indexUpdater, 0);
    }

    private void scanWithRetry(IndexUpdater indexUpdater, int retryCount) {
        try {
            indexUpdater.indexFile(file, recursive);
        } catch (RuntimeException | AssertionError ex) {
            // Counts 0 to 49 each trigger a retry, so a file gets one first attempt plus up to 50
            // retries, 51 in all, and each retry adds a stack frame.
            if (retryCount < 50) {
                try {
                    Thread.sleep(20L);
                    scanWithRetry(indexUpdater, retryCount + 1);
                } catch (InterruptedException interrupted) {
                    // Sets the interrupt flag again after sleep has cleared it, so
                    // ScanJobList.scan sees it and stops; the file stays unindexed and no warning
                    // is logged.
                    Thread.currentThread().interrupt();
                    return;
                }
            } else {
                log.warn("Repeatedly tried scanning {} and failed. "
                        + "Is the file only partially written?", file);
            }
        }
    }

    @Override
    public final int countFiles() {
        return AsmUtils.numberOfFiles(file);
    }
}
