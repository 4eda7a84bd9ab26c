package com.zalviren.combiner.changes;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Tracks the paths and contents of files touched by the combiner.
 *
 */
public final class FileTracker {

  /** Locations of the changed files. */
  private Set<Path> sourceFiles = new LinkedHashSet<Path>();

  /** Locations of the test files. */
  private Set<Path> testFiles = new LinkedHashSet<Path>();

  /** Locations of the generated files. */
  private Set<Path> generatedFiles = new LinkedHashSet<Path>();

  /** Locations of the deleted files. */
  private Set<Path> deletedFiles = new LinkedHashSet<Path>();

  /** Locations of the modified source files and their contents. */
  private final Map<Path, List<Object>> sourceContents =
      new LinkedHashMap<Path, List<Object>>();

  /** Locations of the modified test files and their contents. */
  private final Map<Path, List<Object>> testContents =
      new LinkedHashMap<Path, List<Object>>();

  // Appends the right list to the left one and returns the left list.
  private static List addDisjointLists(List left, List right) {
    // Mutates and returns the same left list rather than a new one, so left must accept additions.
    // Duplicates are kept.
    left.addAll(right);
    return left;
  }
}
