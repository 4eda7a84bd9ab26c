/*
 * Debug-logging helpers for two jobs. formatCommandLine builds a copy-pasteable command string,
 * quoting any argument that contains a space. logMessageWithStackTrace logs an optional text line,
 * then the formatted message together with its serializable cause's stack trace, then up to two
 * nested causes. It stops early when a nested trace repeats the top one. All output goes to the
 * class logger at debug level.
 */
package com.zalviren.cover.commons.system;

import com.zalviren.cover.commons.messages.MessageFormatter;
import com.zalviren.cover.exception.SerializableException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.StackTraceUtils;
import com.zalviren.cover.message.BaseMessage;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public class Logging {
    private static final Logger logger = LoggerFactory.getLogger(Logging.class);

    private static final String LINE_SEPARATOR = System.lineSeparator();

    /** Format the command-line
     * @param executable path to executable that will be ran. Must not be <code>null</code>
     * @param includeJvmInputArguments should -X and -D options be passed to the executable
     * @param arguments arguments to include in the Command line
     * @return full command with arguments which can be copy-pasted to run the same command
     * */
    public static String formatCommandLine(
            final String executable,
            final boolean includeJvmInputArguments,
            final List<String> arguments) {
        // Order is executable, then the current JVM's own input arguments when requested, then the
        // given arguments.
        final List<String> command = new ArrayList<>();
        command.add(executable);
        if (includeJvmInputArguments) {
            // These are the options this running JVM was started with, not options read from the
            // target executable.
            command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
        }
        command.addAll(arguments);

        // For example, ["java", "-cp", "a b.jar"] becomes java -cp 'a b.jar'.
        return command.stream().map(Logging::formatCommandLineArgument).collect(Collectors.joining(" "));
    }

    public static void logMessageWithStackTrace(
            MessageFormatter formatter,
            @Nullable String message,
            BaseMessage baseMessage) {
        // Null or empty text is skipped, but the cause is still logged below.
        if (null != message && !message.isEmpty()) {
            logger.debug(message);
        }

        // Without a serializable cause there is no stack trace to log, so the method ends here.
        SerializableException cause = baseMessage.getSerializableCause();
        if (null == cause) {
            return;
        }

        // Each frame is wrapped in Optional because StackTraceUtils.convertToString takes a list
        // of optional elements.
        final String stackTraceString = StackTraceUtils.convertToString(allOf(cause.getStackTrace()));
        logger.debug("{}" + LINE_SEPARATOR + "{}", formatter.formatAllMultiLine(baseMessage), stackTraceString);

        // With maxDepth 2, at most two nested causes are logged after the top-level trace.
        int currentDepth = 0;
        int maxDepth = 2;

        while ((null != (cause = cause.getCause())) && (currentDepth < maxDepth)) {
            final String stackTraceForCauseString = StackTraceUtils.convertToString(allOf(cause.getStackTrace()));
            // A nested cause whose trace text equals the top-level one ends the whole method, so
            // identical traces are not printed twice.
            if (stackTraceForCauseString.equals(stackTraceString)) {
                return;
            }
            logger.debug("Caused by: {}:{}: {}" + LINE_SEPARATOR + "{}",
                    cause.getClass().getName(),
                    cause.getOriginalClassName(),
                    cause.getMessage(),
                    stackTraceForCauseString);
            currentDepth++;
        }
    }

    private static List<Optional<StackTraceElement>> allOf(StackTraceElement[] stackTraceElements) {
        return Arrays.stream(stackTraceElements).map(Optional::of).collect(Collectors.toList());
    }

    /**
     * Only spaces trigger quoting; an argument holding tabs or quote characters is returned
     * unchanged.
     */
    static String formatCommandLineArgument(String argument) {
        if (argument.contains(" ")) {
            return String.format("'%s'", argument);
        } else {
            return argument;
        }
    }
}
