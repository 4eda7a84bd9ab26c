/*
 * Listens to logback status events and prints each warning or error to standard output at most
 * once. A problem whose origin is a file appender is replaced by a sentence naming the file and,
 * where it can tell, the cause. Any other status is printed through its toString.
 */
package com.zalviren.cover.logging;

import ch.qos.logback.core.FileAppender;
import ch.qos.logback.core.status.Status;
import ch.qos.logback.core.status.StatusListener;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Prints warning and error status messages to standard output, describing file appender problems
 * in a more user-friendly way. Repeated messages are suppressed.
 */
public class UserFriendlyStatusListener implements StatusListener {
  /**
   * Messages printed so far, kept for the listener's lifetime; add returns false for identical
   * text, which suppresses the repeat.
   */
  private final Set<String> reportedMessages = new LinkedHashSet<>();

  @Override
  public void addStatusEvent(Status status) {
    // don't care about successful events
    if (status.getLevel() <= Status.INFO) {
      return;
    }

    Object origin = status.getOrigin();
    String message;
    if (origin instanceof FileAppender<?>) {
      message = describeFileProblem((FileAppender<?>) origin);
    } else {
      message = status.toString();
    }
    if (reportedMessages.add(message)) {
      System.out.println(message);
    }

  }

  private static String describeFileProblem(FileAppender<?> appender) {
    String filePath = appender.getFile();
    if (filePath == null) {
      return "Unable to configure log file.";
    }
    String message = "Unable to log to " + filePath;
    Path path;
    try {
      path = Paths.get(filePath);
    } catch (InvalidPathException e) {
      return message + " (The path is invalid)";
    }
    // Only an existing regular file is tested here; a missing file falls through to the directory
    // checks.
    if (Files.isRegularFile(path) && !Files.isWritable(path)) {
      return message + " (Existing file cannot be written)";
    }

    // check ancestor directories
    Path directory = path.toAbsolutePath();
    // Walks up to the nearest existing ancestor directory. For /a/b/c.log with only /a present, it
    // stops at /a, which is then checked for writability.
    while ((directory = directory.getParent()) != null) {
      if (Files.isDirectory(directory)) {
        break;
      }
    }
    // Reached only when no ancestor exists as a directory.
    if (directory == null) {
      return message + " (Directory not found)";
    }
    if (!Files.isWritable(directory)) {
      return message + " (Directory is not writable: " + directory.toAbsolutePath() + ")";
    }
    return message;
  }
}
