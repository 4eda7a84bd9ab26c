/*
 * Keeps trace directories under one root, one per created recording, next to a settings.properties
 * file in that root. The constructor reads that file once into settings. createTrace makes a new
 * timestamped directory, deletes entries from the front of the sorted listTraces result until the
 * count fits the trace limit, and stores the new directory name as selected.trace.
 * openSelectedTrace and isValidTrace turn that stored name back into a directory and fail with
 * FileNotFoundException at the first missing piece. Only createTrace writes the settings file
 * back.
 */
package com.zalviren.cover.ris.runtime.recording;

import com.zalviren.cover.ris.runtime.AgentConfig;
import com.zalviren.shaded.cover.ris.runtime.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Responsible for managing a set of trace directories created and referenced by the runtime trace
 * agent.
 *
 * <p>A new trace directory is created for each execution, and each one is represented by a {@link
 * Recording}. This class finds specific trace directories, loads the associated settings and
 * enforces a cap on the total number of trace directories.
 */
public class TraceManager {
  /**
   * Produces names such as 2024-03-05_14-07-09.123, so trace directory names all share one
   * fixed-width layout.
   */
  private static final DateTimeFormatter timestampFormat =
      DateTimeFormatter.ofPattern("uuuu-MM-dd_HH-mm-ss.SSS");

  private final Path root;
  /**
   * Loaded once in the constructor and changed only by createTrace, so settings-file edits made
   * after construction are not seen.
   */
  private Properties settings;

  /**
   * Creates a trace manager that uses the AgentConfig.defaultRecDir as the root for managing traces.
   */
  public TraceManager() throws IOException {
    this(AgentConfig.defaultRecDir);
  }

  /** Create a trace manager using the given root directory for managing traces. */
  public TraceManager(Path root) throws IOException {
    this.root = root;

    settings = new Properties();
    Path settingsPath = settingsPath();
    // A missing settings file is not an error here; the settings stay empty and defaults apply
    // until a lookup needs a key.
    if (Files.exists(settingsPath)) {
      try (InputStream in = Files.newInputStream(settingsPath)) {
        settings.load(in);
      }
    }
  }

  public final Path getRoot() {
    return root;
  }

  public final int getTraceLimit() {
    // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not caught
    // here.
    if (settings.containsKey("trace.limit")) {
      int result = Integer.parseInt(settings.getProperty("trace.limit"));
      if (result > 0) {
        return result;
      }
      // Zero or a negative value is logged and then ignored, so for example trace.limit=0 falls
      // through to the default.
      Log.log(
          "The %s setting in %s cannot be less than 1",
          "trace.limit", "settings.properties");
    }
    return 512;
  }

  private Path settingsPath() {
    return root.resolve("settings.properties");
  }

  /**
   * Any FileNotFoundException from the lookup chain counts as invalid, but other IOExceptions from
   * reading the settings file propagate.
   */
  public static boolean isValidTrace(final Path path) throws IOException {
    final TraceManager traceManager = new TraceManager(path);
    try {
      traceManager.selectedTracePath();
      return true;
    } catch (final FileNotFoundException ex) {
      Log.trace("Could not find a selected trace from path '%s': %s", path, ex.getMessage());
      return false;
    }
  }

  public final Recording createTrace() throws IOException {
    String timestamp = LocalDateTime.now().format(timestampFormat);
    String pidSuffix = pidSuffix();

    String traceName = timestamp + pidSuffix;
    Path tracePath;
    // The new directory exists before listTraces runs, so it is included in the count that is
    // checked against the limit.
    Files.createDirectories(tracePath = root.resolve(traceName));

    List<Recording> traces = listTraces();
    // With limit 3 and five directories after creation, remove is 2 and the first two recordings
    // in sorted order are deleted.
    int remove = traces.size() - getTraceLimit();
    if (remove > 0) {
      for (int i = 0; i < remove; i++) {
        deleteTrace(traces.get(i));
      }
    }

    assert tracePath.getFileName() != null : "Expected non-null path";
    // Only the directory name is stored, so the selection is resolved against root when read back.
    settings.setProperty("selected.trace", tracePath.getFileName().toString());
    saveSettings();

    return new Recording(tracePath);
  }

  private static String pidSuffix() {
    try {
      // /proc/self resolves to the directory named after the current process id
      File proc = new File("/proc/self");
      if (!proc.exists()) {
        return "";
      }
      // On systems with procfs the canonical path ends in the process id, giving a suffix such as
      // .pid4321; elsewhere the suffix is empty.
      return ".pid" + proc.getCanonicalFile().getName();
    } catch (IOException ignored) {
      return "";
    }
  }

  public final Recording openSelectedTrace() throws FileNotFoundException {
    return new Recording(selectedTracePath());
  }

  private Path selectedTracePath() throws FileNotFoundException {
    // The checks run in order: root, settings file, selected.trace property, then the directory
    // itself. The first one that fails decides the message.
    if (!Files.exists(root)) {
      throw new FileNotFoundException(
          String.format(
              "Could not find the specified trace root directory '%s'."
                  + " Please ensure the Acme recording agent has been run with your program before"
                  + " continuing.",
              root));
    }

    if (!Files.exists(settingsPath())) {
      throw new FileNotFoundException(
          String.format(
              "Could not find the settings file which is required at path '%s'. Please ensure the"
                  + " Acme recording agent has been run with your program before continuing.",
              settingsPath()));
    }

    // This reads the copy loaded at construction, even though the file's existence was just
    // checked on disk.
    String trace = settings.getProperty("selected.trace");
    if (trace == null) {
      throw new FileNotFoundException(
          String.format(
              "Could not find the '%s' property which is required in settings file '%s'. Please"
                  + " ensure the Acme recording agent has been run with your program before"
                  + " continuing.",
              "selected.trace", settingsPath()));
    }

    return traceDirectory(trace);
  }

  private Path traceDirectory(String directoryName) throws FileNotFoundException {
    final Path directory;
    // The name is resolved under root; the entry must both exist and be a directory.
    if (!Files.exists(directory = root.resolve(directoryName))) {
      throw new FileNotFoundException(
          String.format("Could not locate the specified trace directory: %s", directoryName));
    }

    if (!Files.isDirectory(directory)) {
      throw new FileNotFoundException(
          String.format(
              "The specified trace directory is not a directory as expected: %s", directoryName));
    }
    return directory;
  }

  public final List<Recording> listTraces() {
    if (!Files.exists(root)) {
      return Collections.emptyList();
    }

    // listFiles returns null when root is not a directory or cannot be read, and this is treated
    // like an empty root.
    File[] files = root.toFile().listFiles();
    if (files == null) {
      return Collections.emptyList();
    }

    // Only subdirectories count, so settings.properties and any other plain files are never listed
    // or pruned.
    return Arrays.stream(files)
        .filter(File::isDirectory)
        .map(File::toPath)
        .map(Recording::new)
        .sorted()
        .collect(Collectors.toList());
  }

  private static void deleteTrace(Recording trace) throws IOException {
    // Files.walk yields the directory itself plus everything below it.
    try (Stream<Path> walker = Files.walk(trace.getDirectory())) {
      walker
          .sorted(Comparator.<Path>reverseOrder())
          .forEach(
              path -> {
                try {
                  Files.delete(path);
                } catch (IOException ex) {
                  Log.log("Unable to delete trace directory file: %s", path);
                  Log.logThrowable(ex);
                }
              });
    }
  }

  private void saveSettings() throws IOException {
    // newOutputStream truncates any existing file, so the whole settings set is rewritten each
    // time.
    try (OutputStream out = Files.newOutputStream(settingsPath())) {
      settings.store(out, null);
    }
  }
}
