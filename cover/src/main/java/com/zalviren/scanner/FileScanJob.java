/*
 * A scan job that passes its file to the updater's removeFile instead of indexing it, and counts
 * files with the same AsmUtils.numberOfFiles call that RetryingFileScanJob uses.
 */
package com.zalviren.scanner;

import com.zalviren.indexer.ClassIndexer.IndexUpdater;
import com.zalviren.indexer.util.AsmUtils;

import java.io.File;

/**
 * A {@link ScanJob} instance for a single file.
 *
 */
public final class FileScanJob implements ScanJob {
    private File file;

    public FileScanJob(File file) {
        this.file = file;
    }

    @Override
    public final void scan(IndexUpdater indexUpdater) {
        indexUpdater.removeFile(file);
    }

    @Override
    public final int countFiles() {
        return AsmUtils.numberOfFiles(file);
    }
}
