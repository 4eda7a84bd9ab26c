/*
 * Private helpers that turn strings and paths into class-path form; classPathEntry leaves jar
 * files, wildcard entries and separator-ended paths unchanged and appends a separator to anything
 * else, so "classes" becomes "classes/" on Unix.
 */
package com.zalviren.cover.ris.runtime;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

public class PathUtils {
  /** Formats a path as a class path entry: directories get a trailing separator. */
  private static String classPathEntry(Path path) {
    String item = path.toString();
    if (item.endsWith(".jar")) {
      return item;
    } else if (item.endsWith(File.separator + "*")) {
      return item;
    } else if (item.endsWith(File.separator)) {
      return item;
    } else {
      return item + File.separator;
    }
  }

  private static Path toPath(String path) {
    return Paths.get(path);
  }

  private static Path resolveNormalized(Path parent, Path child) {
    return parent.resolve(child).normalize();
  }
}
