package com.zalviren.scanner;

import com.zalviren.indexer.ClassIndexer;
import com.zalviren.indexer.ClassIndexer.IndexUpdater;

import java.util.LinkedList;
import java.util.List;

import lombok.SneakyThrows;

/**
 * A {@link ScanSource} made of a list of {@link ScanJob}s that are all run with one updater.
 *
 */
public class ScanJobList<T extends ScanJob> implements ScanSource {
    private List<T> jobs = new LinkedList<>();
    /**
     * Running sum of countFiles, taken when each job is added. Example: jobs counting 1 and 3 give
     * 4.
     */
    private int fileCount;

    public ScanJobList() {
    }

    public ScanJobList(List<T> files) {
        addJobs(files);
    }

    public ScanJobList(T file) {
        addJob(file);
    }

    /**
     * Should the removal of missing files be deferred.
     *
     * @return true if removal is to be deferred
     */
    protected boolean shouldDeferRemoval() {
        return false;
    }

    public final void addJobs(List<T> files) {
        for (T file : files) {
            addJob(file);
        }
    }

    private void addJob(T file) {
        jobs.add(file);
        fileCount += file.countFiles();
    }

    protected final List<T> getJobs() {
        return jobs;
    }

    /**
     * Runs every job with the given updater, stopping when the thread is interrupted.
     *
     * @param indexUpdater used to scan the files.
     */
    @SneakyThrows
    protected void scan(IndexUpdater indexUpdater) {
        // Set before any job runs, so the whole batch sees one deferral setting.
        indexUpdater.setDeferRemoval(shouldDeferRemoval());
        for (var job : jobs) {
            indexUpdater.getOwner().getListeners().forEach(listener -> {
                ScanEvent event = ScanEvent.SCANNER_BEFORE_PROCESSING_TRANSACTION_INSTRUCTION;
            });
            // Checked before each job and once after the last. The interrupt flag stays set, and
            // SneakyThrows lets the checked exception escape undeclared.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            job.scan(indexUpdater);
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    @Override
    public final boolean runOn(ClassIndexer classIndexer) {
        // The result is the deferral setting, not whether the scan succeeded.
        classIndexer.withUpdater(this::scan);
        return shouldDeferRemoval();
    }

    @Override
    public final int totalFiles() {
        return fileCount;
    }
}
