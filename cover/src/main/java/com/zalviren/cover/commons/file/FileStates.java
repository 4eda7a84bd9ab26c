package com.zalviren.cover.commons.file;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Mutable collection of the FileState (@see FileState#of) of one or more files, keyed by their
 * absolute Path.
 */
public class FileStates {
  /**
   * Keys are absolute paths, so relative and absolute spellings of one file share a record.
   * Restores run in Path sort order.
   */
  private final Map<Path, FileState> records = new TreeMap<>();

  boolean hasRecord(Path path) {
    return records.containsKey(path.toAbsolutePath());
  }

  /**
   * creates and saves a new FileState object for the given path, corresponding to the current file
   * contents at the time it is called. After this is called with a particular path, calling
   * restoreOrBlank on this FileStates object will restore that file to that state. Any earlier
   * record for the same path is replaced.
   *
   * @param path
   *          the path of the file that should be saved.
   * @return false if the file exists but could not be recorded, true otherwise.
   */
  public boolean record(final Path path) {
    final FileState fileState = FileState.of(path);
    records.put(path.toAbsolutePath(), fileState);
    // Only an existing file whose copy failed reports false, and its unreadable state is still
    // stored.
    return !(fileState instanceof FileState.UnreadableFileState);
  }

  /**
   * Records absence regardless of the current file, so a later restore deletes or blanks the file
   * if it exists.
   */
  public void recordAsNonExistent(Path path) {
    FileState fileState = new FileState.NonExistingFileState();
    records.put(path.toAbsolutePath(), fileState);
  }

  public boolean recordIfNew(final Path path) {
    // An existing record is kept and reports true. Only a path not yet recorded is snapshotted.
    return hasRecord(path) || record(path);
  }
  
  public static class RestoreInfo {
    public final Path restoredPath;
    // was there anything there to begin with?
    public final boolean wasPresent;
    
    public RestoreInfo(final Path restoredPath, final boolean wasPresent) {
      this.restoredPath = restoredPath; 
      this.wasPresent = wasPresent;
    }
  }
  
  public static class RestoreResult {
    private LinkedList<RestoreInfo> restored = new LinkedList<RestoreInfo>();
    private List<Path> failedToRestore = new LinkedList<>();
    
    public Collection<RestoreInfo> getRestored() {
      return restored;
    }
    
    public Collection<Path> getFailed() {
      return failedToRestore;
    }
    
    /**
     * Restored maps to wasPresent true and Blanked to false.
     */
    public void add(final FileState.RestoreOrBlankResult restoreOrBlankResult, final Path path) {
      if (restoreOrBlankResult != FileState.RestoreOrBlankResult.Failed) {
        restored.add(new RestoreInfo(path,
            restoreOrBlankResult == FileState.RestoreOrBlankResult.Restored));
      } else {
        failedToRestore.add(path);
      }
    }
  }
  
  /**
   * Restores the files with the correct content (if there was anything)
   * or blanking the files that previously did not exist
   * @param predicate that filters the files that you want to restore
   * @return restoring results
   */
  public RestoreResult restoreOrBlank(Predicate<Path> predicate) {
    RestoreResult result = new RestoreResult();
    records.entrySet().stream()
                    .filter((Map.Entry<Path, FileState> entry) -> predicate.test(entry.getKey()))
                    .forEach((Map.Entry<Path, FileState> entry) -> result.add(entry.getValue().restoreOrBlank(entry.getKey()), entry.getKey()));
    // remove the successful files from the records
    result.getRestored().forEach(restoredFile -> records.remove(restoredFile.restoredPath));
    return result;
  }
  
  public RestoreResult restoreOrBlank() {
    return restoreOrBlank(path -> true);
  }

  /**
   * This returns the live map, so changes made by callers alter the recorded states.
   */
  public Map<Path, FileState> getRecords() { 
    return this.records;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final FileStates that = (FileStates) o;
    return records.equals(that.records);
  }

  @Override
  public int hashCode() {
    return Objects.hash(records);
  }
}
