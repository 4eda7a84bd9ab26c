/*
 * Finds the first existing file among the directories of a path-separator list, trying each name
 * prefixed with dot.
 */
package com.zalviren.cover.commons.util;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

public final class PathResolver {
  private static Optional<Path> resolveOnPath(List<String> paths, String path) {
    // Directories are the outer loop and names the inner: with "a:b" on Unix and names [x, y], it
    // checks a/dotx, a/doty, b/dotx, then b/doty.
    return splitPath(path)
            .map(PathResolver::toPath)
            .flatMap(root -> paths.stream()
                    .map(s -> root.resolve("dot" + s)))
            .filter(Files::exists)
            .findFirst();
  }

  private static Stream<String> splitPath(String path) {
    return Stream.of(path.split(File.pathSeparator));
  }

  private static Path toPath(String p) {
    return Paths.get(p);
  }
}
