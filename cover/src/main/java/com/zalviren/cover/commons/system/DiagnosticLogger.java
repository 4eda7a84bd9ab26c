/*
 * Builds a printable command line from an executable, this JVM's input arguments and extra
 * arguments, quoting those that contain spaces. It also logs a message's text and, when the
 * message carries a serializable cause, the formatted message, its stack trace and up to two
 * distinct causes, all at debug level.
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

public class DiagnosticLogger {

  private static final Logger logger = LoggerFactory.getLogger(DiagnosticLogger.class);

  private static final String lineSeparator = System.lineSeparator();

  public static String buildCommandLine(
      String executable, boolean isNewProcess, List<String> runtimeArguments) {
    List<String> arguments = new ArrayList<>();
    arguments.add(executable);
    // The running JVM's own input arguments sit between the executable and the given runtime
    // arguments, so the line repeats this JVM's options.
    arguments.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
    arguments.addAll(runtimeArguments);
    return arguments.stream().map(DiagnosticLogger::quoteIfSpaced).collect(Collectors.joining(" "));
  }

  public static void logMessage(
      MessageFormatter formatter, @Nullable String text, BaseMessage message) {

    if (text != null && !text.isEmpty()) {
      logger.debug(text);
    }

    final SerializableException exception = message.getSerializableCause();
    // Without a serializable cause only the text, if any, is logged.
    if (exception == null) {
      return;
    }

    SerializableException throwable = exception;
    String stackTraceSeries =
        StackTraceUtils.convertToString(toOptionalFrames(exception.getStackTrace()));
    logger.debug("{}" + lineSeparator + "{}", formatter.formatAllMultiLine(message), stackTraceSeries);

    // Log at most two levels of cause, stopping when a cause repeats the top stack trace.
    for (int i = 0; (throwable = throwable.getCause()) != null && i < 2; i++) {
      String causeStackTraceSeries =
          StackTraceUtils.convertToString(toOptionalFrames(throwable.getStackTrace()));
      // A cause whose rendered trace equals the top-level one adds nothing, so logging stops there
      // and no deeper cause is visited.
      if (causeStackTraceSeries.equals(stackTraceSeries)) {
        return;
      }
      logger.debug(
          "Caused by: {}:{}: {}" + lineSeparator + "{}",
          throwable.getClass().getName(),
          throwable.getOriginalClassName(),
          throwable.getMessage(),
          causeStackTraceSeries);
    }
  }

  private static List<Optional<StackTraceElement>> toOptionalFrames(StackTraceElement[] frames) {
    return Arrays.stream(frames).map(Optional::of).collect(Collectors.toList());
  }

  /**
   * Wraps an argument containing a space in single quotes, e.g. C:\Program Files becomes
   * 'C:\Program Files'; other arguments pass unchanged.
   */
  static String quoteIfSpaced(String argument) {
    if (argument.contains(" ")) {
      return String.format("'%s'", argument);
    }
    return argument;
  }
}
