package com.zalviren.cover.commons.file;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Concrete class that searches for a file based on a pattern.
 */
public class PatternFinder implements FileFinder {
  private final Pattern filePathPattern;

  /**
   * Constructor.
   * @param filePathPattern pattern to use when searching for a file.
   */
  public PatternFinder(final Pattern filePathPattern) {
    // This is checked only when assertions are enabled.
    assert filePathPattern != null:"null pattern not allowed";
    this.filePathPattern = filePathPattern;
  }

  /**
   * Searches a directory for files using a specific filename pattern.
   * @param directory directory.
   * @return list of files that satisfy the pattern in the specified directory
   *     and its subdirectories.
   */
  @Override
  public List<Path> in(final Path directory) {
    if (directory == null) {
      return Collections.emptyList();
    }
    // The pattern must match the whole file name, not the path. Sorting keeps the result order
    // stable, and an unreadable directory gives an empty list.
    try (Stream<Path> walk = Files.walk(directory)) {
      return walk
          .filter(Files::isRegularFile)
          .filter(f -> filePathPattern.matcher(f.getFileName().toString()).matches())
          .sorted()
          .collect(Collectors.toList());
    } catch (IOException | UncheckedIOException e) {
      return Collections.emptyList();
    }
  }
}
