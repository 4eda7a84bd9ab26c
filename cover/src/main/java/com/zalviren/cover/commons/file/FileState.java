package com.zalviren.cover.commons.file;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import org.apache.commons.io.FilenameUtils;

/**
 * Objects representing the state of a file: either it exists with contents or it does not exist.
 *
 * Can be used to restore a file back into this state.
 */
public interface FileState {
  /**
   * Creates a FileState object for a specific path, remembering the current state at that time.
   *
   * This FileState can be used to restore the file to that state later.
   *
   * @param path the path to examine and create a FileState for - the contents are copied on first
   *             creation of the object. Use restore(path) to re-apply the state of the FileState
   *             object to the file.
   * @return a FileState object to be used to restore the path to this state.
   */
  static FileState of(final Path path) {
    // An existing file is copied aside now. If that copy fails, the state is unreadable and
    // restoring it always reports failure.
    if (path.toFile().exists()) {
      return ExistingFileState.of(path).orElseGet(UnreadableFileState::new);
    } else {
      return new NonExistingFileState();
    }
  }

  /**
   * Restores a particular file back to the state recorded in the FileState object.
   *
   * @param path the target of the restore - should be the record of the path passed to the factory
   *             (returned from the FileState.of() call).
   * @return true if the restore was successful, false otherwise (typically because of a permission
   *     error of some description).
   */
  boolean restore(final Path path);

  /**
   * Blanked is produced only by NonExistingFileState, which empties a file instead of deleting it.
   */
  enum RestoreOrBlankResult {
    Restored, Blanked, Failed
  }
  
  /**
   * like restore(path) but if the files ever recorded state is "absent" it empties the file
   * @param path path to write to
   * @return whether it was Restored Blanked or Failed
   */
  default RestoreOrBlankResult restoreOrBlank(Path path) {
    // Without an override, a state never blanks, so the outcome is only Restored or Failed.
    return this.restore(path) ? RestoreOrBlankResult.Restored : RestoreOrBlankResult.Failed;
  }

  class UnreadableFileState implements FileState {
    @Override
    public boolean restore(final Path path) {
      return false;
    }
  }

  class NonExistingFileState implements FileState {
    @Override
    public boolean restore(final Path path) {
      // Deleting an already absent file counts as success.
      if (!path.toFile().exists()) {
        // succeed
        return true;
      }

      try {
        // delete the file
        Files.delete(path);
        // succeed
        return true;
      } catch (final IOException e) {
        return false;
      }
    }

    @Override
    public RestoreOrBlankResult restoreOrBlank(final Path path) {
      if (!path.toFile().exists()) {
        // succeed
        return RestoreOrBlankResult.Restored;
      }

      // An existing file is truncated to zero bytes and kept, not deleted.
      try {
        // create or open new file for writing (and immediately close it, for an empty file)
        new FileOutputStream(path.toFile(), false).close();
        // succeed
        return RestoreOrBlankResult.Blanked;
      } catch (final IOException e) {
        return RestoreOrBlankResult.Failed;
      }

    }

    /**
     * All NonExistingFileState instances are equal, so records holding them compare equal in
     * FileStates.equals.
     */
    @Override
    public int hashCode() {
      return 0;
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null || getClass() != obj.getClass()) {
        return false;
      }
      return true;
    }
  }

  class ExistingFileState implements FileState {
    private File tempFile;

    private ExistingFileState() {}

    @SuppressWarnings({ "IOResourceOpenedButNotSafelyClosed", "PMD.AvoidFileStream" })
    static Optional<FileState> of(final Path path) {
      final FileState.ExistingFileState result = new FileState.ExistingFileState();
      final Path fileNamePart = path.getFileName();
      // A root path has no file name. It yields an empty result, which becomes an unreadable
      // state.
      if (fileNamePart == null) {
        return Optional.empty();
      }
      final String fileName = fileNamePart.toString();
      try {
        // The fixed "Saved" prefix keeps the prefix at the three characters createTempFile
        // requires. For pom.xml the copy is named like Savedpom<random>.xml.
        result.tempFile = File.createTempFile("Saved" + FilenameUtils.getBaseName(fileName),
            "." + FilenameUtils.getExtension(fileName));
        Files.copy(path.toAbsolutePath(), result.tempFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
      } catch (final IOException e) {
        if (result.tempFile != null) {
          result.tempFile.delete();
        }
        return Optional.empty();
      }
      // The snapshot is kept until the JVM exits and restore does not consume it, so restoring can
      // be repeated.
      result.tempFile.deleteOnExit();
      return Optional.of(result);
    }

    @Override
    public boolean restore(final Path path) {
      try {
        Files.copy(tempFile.toPath(), path, StandardCopyOption.REPLACE_EXISTING);
        return true;
      } catch (final IOException ignored) {
        return false;
      }
    }
  }
}
