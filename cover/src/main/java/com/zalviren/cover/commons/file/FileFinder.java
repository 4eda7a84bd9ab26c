package com.zalviren.cover.commons.file;

import java.nio.file.Path;
import java.util.List;

/**
 * Interface defining a search for files using a specific filename pattern.
 */
public interface FileFinder {
  /**
   * Searches a directory for files.
   * @param directory directory.
   * @return list of files that satisfy the pattern in the specified directory
   *     and its subdirectories.
   */
  List<Path> in(Path directory);
}
