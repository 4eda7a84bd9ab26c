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
 * This Logback StatusListener prints each distinct warning or error status
 * message once to the standard output.
 */
public class UserFriendlyStatusListener implements StatusListener {
    /**
     * Every message printed so far, kept in insertion order. A message already here is not printed
     * again.
     */
    private final Set<String> messages = new LinkedHashSet<>();

    @Override
    public void addStatusEvent(Status status) {
        // Logback levels are INFO 0, WARN 1 and ERROR 2, so only warnings and errors get past this
        // check.
        if (status.getLevel() <= Status.INFO) {
            // We ignore messages that are not warnings or errors
            return;
        }
        final String message = message(status);
        if (this.messages.add(message)) {
            System.out.println(message);
        }
    }

    // Let's make a more helpful message for the end-user
    public static String message(Status status) {
        final Object origin = status.getOrigin();
        // Statuses from a file appender get a message about the log file. All others fall back to
        // the status's own text.
        if (origin instanceof FileAppender) {
            return fileAppenderMessage((FileAppender<?>) origin);
        }
        return status.toString();
    }

    public static String fileAppenderMessage(FileAppender<?> appender) {
        String file = appender.getFile();
        if (file == null) {
            return "Unable to configure log file.";
        }

        final String message = "Unable to log to " + file;
        final Path logFilePath;
        try {
            // Paths.get throws InvalidPathException for strings the platform cannot parse as a
            // path.
            logFilePath = Paths.get(file);
        } catch (InvalidPathException ipe) {
            // Let's give a friendly message
            return message + " (The path is invalid)";
        }

        // Only applies to an existing regular file. A missing file falls through to the directory
        // checks.
        if (Files.isRegularFile(logFilePath) && !Files.isWritable(logFilePath)) {
            return message + " (Existing file cannot be written)";
        }

        // As soon as the directory to hold the log files cannot be created, logback will not create
        // the file and will record an error status message (that will be displayed in the user's terminal).
        // Here, we try to find the first existing ancestor directory of the log file directory.
        Path firstExistingAncestor = logFilePath.toAbsolutePath();
        // Starts at the file's parent, so the file itself never counts. Making the path absolute
        // first lets the walk reach the root. For /a/b/c/app.log where only /a exists, the loop
        // stops at /a.
        do {
            firstExistingAncestor = firstExistingAncestor.getParent();
        } while (firstExistingAncestor != null && !Files.isDirectory(firstExistingAncestor));

        // Null means the walk went past the root without finding a directory.
        if (firstExistingAncestor == null) {
            return message + " (Directory not found)";
        }

        // If this first existing ancestor is not writable, it probably means the log file cannot be created
        // Let's inform the customer about it.
        if (!Files.isWritable(firstExistingAncestor)) {
            return message + " (Directory is not writable: "
                    + firstExistingAncestor.toAbsolutePath()
                    + ")";
        }

        // In other cases, it's unclear why we cannot write to the file.
        // Let's simply return the plain message.
        return message;
    }
}
