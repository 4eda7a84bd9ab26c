package com.zalviren.cover.utils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Directories that the tool keeps for itself under its data directory. */
public final class DirectoryUtils {

  private DirectoryUtils() {
  }

  /**
   * Creates the directory if it is missing, and has the data directory's {@code .gitignore}
   * ignore it, with the comment that says what it holds.
   *
   * @param dataDirectory the tool's data directory, which holds the ignore file
   * @param directory the directory to create, under the data directory
   * @param comment why the directory is ignored
   */
  public static void ensureDirectory(final Path dataDirectory, final Path directory,
      final String comment) {
    try {
      Files.createDirectories(directory);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    GitIgnore.ignore(dataDirectory.toAbsolutePath(), directory.toAbsolutePath(), comment);
  }
}
