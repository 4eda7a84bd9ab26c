package com.zalviren.cover.commons.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

/**
 * An interface for file restorers, the running of which may succeed or fail.
 */
public interface FileRestorer {

    /**
     * Restore a file to a previous state
     *
     * @param file The file to restore
     * @return True if the file was restored, false otherwise
     */
    boolean restore(Path file);

    /**
     * The default maps only the boolean result, so it yields Restored or Failed and never Blanked.
     * ClearingRestorer overrides it to report Blanked.
     */
    default RestoreResult restoreWithOutcome(Path file) {
        if (restore(file)) {
            return RestoreResult.Restored;
        } else {

            return RestoreResult.Failed;
        }
    }

    /**
     * Blanked means the file was left in place but truncated to zero bytes instead of being
     * returned to its earlier state.
     */
    enum RestoreResult {
        Restored,
        Blanked,
        Failed,
    }

    /**
     * A {@link FileRestorer} which backups up a file to jvm-temporary storage on construction.
     */
    final class TempBackupRestorer implements FileRestorer {

        /**
         * Assigned only inside backup, and the constructor is private, so every instance handed
         * out has a non-null backup file.
         */
        private File backupFile;

        private TempBackupRestorer() {
        }

        /**
         * Backup a file for later restoration.
         * <p>
         * If file's not readable for any reason or unable to write to the temporary directory,
         * make no backup and return an empty Optional.
         *
         * @param original     The file to backup and later restore
         * @return             A {@link FileRestorer}, empty if the file could not be backed up.
         */
        static Optional<FileRestorer> backup(Path original) {
            TempBackupRestorer restorer = new TempBackupRestorer();
            // getFileName returns null for a root path, which has no name to back up.
            Path filenamePath = original.getFileName();
            if (filenamePath == null) {
                return Optional.empty();
            }

            String filename = filenamePath.toString();
            try {
                // The "Saved" prefix keeps the prefix at least three characters long, which
                // createTempFile requires. For example, "Foo.java" gives prefix "SavedFoo" and
                // suffix ".java", while "Makefile" gives suffix ".".
                String filePrefix = "Saved" + FilenameUtils.getBaseName(filename);
                String fileExtension = "." + FilenameUtils.getExtension(filename);
                restorer.backupFile = File.createTempFile(filePrefix, fileExtension);
                // createTempFile has already made an empty file at this path, so without
                // REPLACE_EXISTING the copy would fail because the target exists.
                Files.copy(original.toAbsolutePath(), restorer.backupFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                if (restorer.backupFile != null) {
                    restorer.backupFile.delete();
                }
                return Optional.empty();
            }
            // The backup is deleted when the JVM exits, so it can only be restored within the same
            // run.
            restorer.backupFile.deleteOnExit();
            return Optional.of(restorer);
        }

        /**
         * Copy the previously backed-up file to the given path, normally the original path.
         * @param file The file to restore the backup to
         * @return True if the restore succeeded, false otherwise
         */
        @Override
        public final boolean restore(Path file) {
            try {
                // The backup is copied, not moved, so the same restorer can restore the file any
                // number of times.
                Files.copy(backupFile.toPath(), file, StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * A {@link FileRestorer} which never restores anything.
     */
    final class NullRestorer implements FileRestorer {
        @Override
        public final boolean restore(Path file) {
            // Always reports failure, so restoreWithOutcome gives Failed for a file that existed
            // but could not be backed up.
            return false;
        }
    }

    /**
     * A {@link FileRestorer} for a file which did not originally exist.
     * <p>
     * {@link #restore} deletes the file, {@link #restoreWithOutcome} blanks it.
     * <p>
     * Note: this class  has intentionally trivial implementations of hashCode() and
     * equals(), each instance is functionally identical.
     */
    @SuppressWarnings({"EqualsWhichDoesntCheckParameterClass", "EqualsHashCode"})
    final class ClearingRestorer implements FileRestorer {

        @Override
        public final boolean restore(Path file) {
            // A file that still does not exist already matches its original state.
            if (!file.toFile().exists()) {
                return true;
            }
            try {
                Files.delete(file);
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        public final RestoreResult restoreWithOutcome(Path file) {
            // Unlike restore, this leaves an existing file in place and empties it, reporting
            // Blanked rather than Restored.
            if (!file.toFile().exists()) {
                return RestoreResult.Restored;
            } else {
                try {
                    // Opening with append false truncates the file to zero bytes. The stream is
                    // closed immediately.
                    new FileOutputStream(file.toFile(), false).close();
                    return RestoreResult.Blanked;
                } catch (IOException e) {
                    return RestoreResult.Failed;
                }
            }
        }

        @SuppressWarnings("EqualsDoesntCheckParameterClass")
        @Override
        public final boolean equals(Object that) {
            if (this == that) {
                return true;
            }
            // Any two ClearingRestorer instances are equal, which matches the constant hashCode
            // below.
            return that != null && getClass() == that.getClass();
        }

        @Override
        public final int hashCode() {
            return 0;
        }
    }
}
