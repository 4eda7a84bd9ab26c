package com.zalviren.cover.agent.common;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Path;

/**
 * Report agent diagnostic messages to stderr (or an agent log file) depending on the current log
 * level.
 */
public class AgentLogging {
    private AgentLogging() {
        throw new UnsupportedOperationException("AgentLogging cannot be instantiated.");
    }

    /**
     * A directory where agent debugging information can be saved.
     */
    public static Path debugInformationDirectory;

    /**
     * Should we save code under test that has been instrumented?
     */
    public static boolean shouldSaveInstrumentedClasses = false;

    /**
     * Should we save coverage debug information?
     */
    public static boolean shouldSaveCoverageDebugLogs = false;

    /**
     * Should the instrumented class files be validated?
     */
    public static boolean validateInstrumentedClassFile = false;

    public static AgentLogLevel agentLogLevel = AgentLogLevel.NONE;

    /**
     * Conditionally print a debug message.
     *
     * @param format    A `String.format` compatible format string.
     * @param arguments The arguments for the `format`.
     */
    @SuppressWarnings("WeakerAccess")
    public static void debug(String format, Object... arguments) {
        // When debug output is off, the format string is never evaluated.
        if (!agentLogLevel.outputDebugLogging) {
            return;
        }
        log(format, arguments);
    }

    /**
     * Conditionally print a trace message.
     */
    @SuppressWarnings("WeakerAccess")
    public static void trace(String format, Object... arguments) {
        if (!agentLogLevel.outputTraceLogging) {
            return;
        }
        log(format, arguments);
    }

    /**
     * Writes to stderr until start() redirects output to a file.
     */
    private static PrintStream log = System.err;
    private static void log(String format, Object... arguments) {
        long now = System.currentTimeMillis();
        // Each line is the time of day with milliseconds, then "agent:" and the formatted message.
        log.printf("%tT.%tL agent: %s\n", now, now, String.format(format, arguments));
    }

    public static void start() {
        // No file is opened when logging is off or no directory is set.
        if (agentLogLevel == AgentLogLevel.NONE || debugInformationDirectory == null) {
            return;
        }

        try {
            // Opening agent.log truncates any existing file. If opening fails, output stays on the
            // current stream.
            log = new PrintStream(debugInformationDirectory.resolve("agent.log").toFile(),
                  Charset.defaultCharset().name());
        } catch (IOException e) {
            // noop
        }
    }
}
