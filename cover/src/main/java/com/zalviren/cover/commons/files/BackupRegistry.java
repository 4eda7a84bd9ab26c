package com.zalviren.cover.commons.files;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Maps absolute paths to the restorer chosen when each path was tracked. TreeMap keeps paths
 * sorted, so restores run in path order.
 */
public final class BackupRegistry {
    private final Map<Path, FileRestorer> backups = new TreeMap<>();

    /**
     * Creates a backup and marks a path as requiring that backup on future calls to restore
     *
     * @param path The path to create a backup of
     * @return false if the path exists but no backup could be created, true otherwise
     */
    public final boolean track(Path path) {
        // An existing file gets a temp-file backup, or a NullRestorer if backup fails. A missing
        // file gets a ClearingRestorer, which empties it on restore.
        FileRestorer fileRestorer = path.toFile().exists()
                ? FileRestorer.TempBackupRestorer.backup(path).orElse(new FileRestorer.NullRestorer())
                : new FileRestorer.ClearingRestorer();

        // Keyed by absolute path, so tracking the same file again replaces the earlier restorer
        // with a backup of its current contents.
        backups.put(path.toAbsolutePath(), fileRestorer);
        // The NullRestorer stays registered even so, and a later restore then reports the path as
        // failed.
        if (fileRestorer instanceof FileRestorer.NullRestorer) {
            return false;
        }
        return true;
    }

    /**
     * Restore all paths tracked by the backup registry
     */
    public final RestoreReport restoreAll() {
        return restore(path -> true);
    }

    /**
     * Restore paths tracked by the backup registry that satisfy the given predicate
     *
     * @param filter determining which files to restore
     */
    private RestoreReport restore(Predicate<Path> filter) {
        RestoreReport restoreReport = new RestoreReport();
        // restoreWithOutcome is used, so files that did not exist when tracked are blanked, not
        // deleted.
        backups.entrySet().stream()
                .filter(e -> filter.test(e.getKey()))
                .forEach(e -> restoreReport.add(e.getValue().restoreWithOutcome(e.getKey()), e.getKey()));

        // Only successful paths are removed, so failed paths stay tracked for another attempt.
        // Removal happens after the stream finishes, not while iterating the map.
        restoreReport.getEntries().forEach(e -> backups.remove(e.path));
        return restoreReport;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackupRegistry that = (BackupRegistry) o;

        // TempBackupRestorer does not override equals. Registries holding backups are therefore
        // equal only when they share the same restorer instances.
        return backups.equals(that.backups);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(backups);
    }

    public static final class RestoreReport {
        private LinkedList<RestoreEntry> entries = new LinkedList<>();
        private List<Path> failedPaths = new LinkedList<>();

        public final Collection<RestoreEntry> getEntries() {
            return entries;
        }

        public final void add(FileRestorer.RestoreResult restoreResult, Path path) {
            // Failures are kept apart from entries, so getEntries lists only Restored and Blanked
            // paths.
            if (restoreResult == FileRestorer.RestoreResult.Failed) {
                failedPaths.add(path);
            } else {
                // The restored flag is true for Restored and false for Blanked.
                entries.add(new RestoreEntry(path, restoreResult == FileRestorer.RestoreResult.Restored));
            }
        }
    }

    /**
     * Information about a {@link Path} and a flag indicating whether the Path was restored by the last restore attempt.
     */
    public static final class RestoreEntry {
        public final Path path;
        private boolean restored;

        /**
         * @param path     the Path which was restored or not
         * @param restored the restore state of the Path
         */
        public RestoreEntry(Path path, boolean restored) {
            this.path = path;
            this.restored = restored;
        }
    }
}
