package com.zalviren.cover.utils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Manages items to be ignored by source control tools (such as git) in the form of a <code>
 * .gitignore</code> file.
 */
public class GitIgnore implements Closeable, Iterable<String> {

  private static final Path NAME = Paths.get(".gitignore");

  /**
   * Ignore a given absolute, or relative, path in the <code>.gitignore</code> file in the parent
   * directory.
   *
   * @param dir absolute path containing the ignore file
   * @param file absolute path of the file to ignore (can be relative too)
   * @param comment comment that explains why
   */
  public static void ignore(Path dir, Path file, String comment) {
    // Checked only when assertions are enabled.
    assert dir.isAbsolute() : "Expected absolute directory but found " + dir;

    Path relative;
    if (!file.isAbsolute()) {
      relative = file;
    } else if (!file.startsWith(dir)) {
      return;
    } else {
      relative = dir.relativize(file);
    }

    // close() always rewrites a missing or readable file, even when nothing was added.
    try (GitIgnore ignore = new GitIgnore(dir)) {
      if (!ignore.ignores(relative)) {
        ignore.addBlank();
        ignore.addComment(comment);
        // Only the first element of the relative path is written. For example, dir /p with file
        // /p/out/x.txt adds "/out", which ignores the whole top-level entry.
        ignore.addPath(relative.getName(0));
      }
    }
  }

  private final List<String> lines = new ArrayList<>();
  private final Path dir;
  private final Path file;
  private boolean unreadable;

  /**
   * Read or create an ignore file.
   *
   * @param dir An absolute path specifying where the ignore file should exist.
   */
  public GitIgnore(Path dir) {
    /** Read existing ignore file or create it if missing */
    this.dir = dir.toAbsolutePath();
    this.file = dir.resolve(NAME);
    try {
      Files.createDirectories(dir.toAbsolutePath());
    } catch (IOException ignored) {
      // Ignored
    }
    try {
      lines.addAll(Files.readAllLines(file, StandardCharsets.UTF_8));
    } catch (NoSuchFileException ignored) {
      // Ignored; a missing file starts out empty
    } catch (IOException e) {
      unreadable = true;
    }
    // A missing, unreadable or empty file gets a header and an entry ignoring the .gitignore
    // itself.
    if (lines.isEmpty()) {
      addComment("Created automatically by Diffblue Cover");
      addComment("Feel free edit this file, but if you remove it, it will be recreated");
      addBlank();
      addComment("Remove the line below if you want to share your edits to this file");
      addPath(NAME);
    }
  }

  @Override
  public void close() {
    /** Write ignore file to disk, overwriting older content */
    if (unreadable) {
      // An existing file that could not be read is left untouched
      return;
    }
    try {
      // TRUNCATE_EXISTING makes the in-memory lines replace the whole file. Write errors are
      // swallowed.
      Files.write(file, lines, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    } catch (IOException ignored) {
      // Failing to write the file is ignored
    }
  }

  @Nonnull
  @Override
  public Iterator<String> iterator() {
    return lines.iterator();
  }

  private boolean ignores(Path path) {
    Path relative;
    if (!path.isAbsolute()) {
      relative = path;
    } else if (!path.startsWith(dir)) {
      return false;
    } else {
      relative = dir.relativize(path);
    }
    // Matches only an exact "/name" line for the first path element. Wildcards or a "name/" form
    // are not recognised, so an equivalent entry may be added again.
    return lines.contains("/" + relative.getName(0));
  }

  public boolean contains(String line) {
    return lines.contains(line);
  }

  public void addBlank() {
    addLine("");
  }

  public void addComment(String comment) {
    addLine("# " + comment);
  }

  public void addPath(Path path) {
    Path relative;
    if (!path.isAbsolute()) {
      relative = path;
    } else if (!path.startsWith(dir)) {
      return;
    } else {
      relative = dir.relativize(path);
    }
    // The leading slash anchors the entry to dir. Separators are turned into '/' so Windows paths
    // read the same way in git.
    addLine("/" + relative.toString().replace(File.separatorChar, '/'));
  }

  public void addLine(String line) {
    lines.add(line);
  }
}
