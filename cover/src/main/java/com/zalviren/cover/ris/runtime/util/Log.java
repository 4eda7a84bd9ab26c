/*
 * Static logging for the agent, configured once from AgentConfig when the class initializes. The
 * level decides which calls print. Output goes to stderr or to agent.log in the agent directory,
 * and that directory is emptied first when a log file is written or classes are saved. Messages
 * get a "Cover: " prefix, are formatted by StringFormat, and are flushed on each write. dumpClass
 * saves class bytes into the same directory.
 */
package com.zalviren.cover.ris.runtime.util;

import com.zalviren.cover.ris.runtime.AgentConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class Log {
    public static final boolean debugEnabled;
    private static boolean traceEnabled;
    private static boolean trace2Enabled;
    private static OutputStream stream;

    static {
        // Levels nest: TRACE2 implies TRACE and TRACE implies debug output, so warn and error
        // print at DEBUG, TRACE or TRACE2, and trace only at the last two.
        trace2Enabled = (AgentConfig.logLevel == AgentConfig.LogLevel.TRACE2);
        traceEnabled = (AgentConfig.logLevel == AgentConfig.LogLevel.TRACE) || trace2Enabled;

        // Clear the log directory when logging to a file or dumping classes
        debugEnabled = (AgentConfig.logLevel == AgentConfig.LogLevel.DEBUG) || traceEnabled;
        final boolean logToFile = debugEnabled && !AgentConfig.logStderr;
        if (logToFile || AgentConfig.saveClasses) {
            assert AgentConfig.agentPath != null : "Expected non-null log root";
            final File root = Paths.get(AgentConfig.agentPath).toFile();
            // A regular file at the directory path is removed so mkdirs can create the directory;
            // only direct children are deleted, and subdirectories that are not empty remain.
            if (root.isFile()) {
                root.delete();
            }
            root.mkdirs();
            final File[] files = root.listFiles();
            if (files != null) {
                for (final File file : files) {
                    file.delete();
                }
            }
        }
        if (debugEnabled) {
            if (AgentConfig.logStderr) {
                stream = System.err;
            } else {
                final Path path = Paths.get(AgentConfig.agentPath, "agent.log");
                // If agent.log cannot be opened, output falls back to stderr and the failure is
                // reported only after stream is set, because error writes through stream.
                Exception error = null;
                try {
                    stream = new FileOutputStream(path.toString());
                } catch (FileNotFoundException e) {
                    stream = System.err;
                    error = e;
                }
                if (error != null) {
                    error("Unable to to open log '%s': %s", path, error.toString());
                }
            }
        } else {
            // With debug off stream stays null; write is reached only through emit, and every
            // caller of emit returns early unless debug output is on.
            stream = null;
        }
    }

    private Log() {
    }

    public static void warn(final String message, final Object... args) {
        if (!debugEnabled) {
            return;
        }
        emit("warning: " + message, args);
    }

    public static void warn(final Throwable e) {
        if (!debugEnabled) {
            return;
        }
        emit(e);
    }

    public static void error(final String message, final Object... args) {
        if (!debugEnabled) {
            return;
        }
        emit(message, args);
    }

    public static void error(final Throwable e) {
        if (!debugEnabled) {
            return;
        }
        emit(e);
    }

    public static void trace(final String message, final Object... args) {
        if (!traceEnabled) {
            return;
        }
        emit(message, args);
    }

    private static void emit(final String message, final Object... args) {
        // The prefix and newline are added before formatting, so % in the message is interpreted
        // while argument text is appended as-is.
        final TextBuilder builder = new TextBuilder(message.length() + 32);
        builder.append("Cover: ");
        builder.append(message);
        builder.append('\n');
        write(StringFormat.format(builder.toString(), args));
    }

    private static void emit(final Throwable e) {
        // Prints each throwable with its stack, then follows getException for
        // ExceptionInInitializerError and getCause otherwise, putting a "triggered by:" or "caused
        // by:" line between links.
        Throwable current = e;
        final TextBuilder builder = new TextBuilder(4096);
        do {
            builder.append("Cover: ");
            builder.append(current.getClass().getName());
            builder.append(": ");
            builder.append(current.getMessage());
            builder.append('\n');
            for (final StackTraceElement element : current.getStackTrace()) {
                builder.append("Cover: ");
                builder.append(" at ");
                builder.append(element);
                builder.append('\n');
            }
            final String tag;
            if (current instanceof ExceptionInInitializerError) {
                current = ((ExceptionInInitializerError) current).getException();
                tag = "triggered by:";
            } else {
                current = current.getCause();
                tag = "caused by:";
            }
            if (current != null) {
                builder.append("Cover: ");
                builder.append(tag);
                builder.append('\n');
            }
        } while (current != null);
        write(builder.toString());
    }

    private static void write(final String message) {
        // Each char is truncated to a single byte
        final byte[] bytes = new byte[message.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) message.charAt(i);
        }
        // IOException from write or flush is swallowed, so logging never throws to the caller.
        try {
            stream.write(bytes);
            stream.flush();
        } catch (IOException ignored) {
        }
    }

    public static void dumpClass(String name, final byte[] code, final String prefix) {
        if (!AgentConfig.saveClasses) {
            return;
        }
        // A nameless class is named from the signed sum of its bytes and its length, e.g. bytes
        // {1, -3, 5} give "anon.3.3".
        if (name == null) {
            int sum = 0;
            for (final byte b : code) {
                sum += b;
            }
            name = "anon." + sum + "." + code.length;
        }
        try {
            final Path dir = Paths.get(AgentConfig.agentPath);
            // Slashes become dots, so a/b/C with prefix "x-" is saved as x-a.b.C.class directly in
            // the agent directory.
            final Path path = dir.resolve(prefix + name.replace('/', '.') + ".class");
            try (final FileOutputStream stream = new FileOutputStream(path.toFile())) {
                stream.write(code);
            }
            trace("saved '%s', %d bytes", path, code.length);
        } catch (IOException e) {
            error("Error: '%s': unable to dump class bytes, ignoring: %s", name, e.getMessage());
        }
    }
}
