package com.zalviren.cover.logging;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.util.StatusPrinter;

import com.zalviren.cover.utils.DefaultConfiguration;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * This class is the central point for setting the log level, as it must apply to all relevant
 * loggers.
 */
public class LoggerFactory {
  /**
   * Every logger handed out is kept so setLogLevel can reach it. Entries are never removed; a
   * logger handed out again is kept only once.
   */
  private static Collection<Logger> loggerInstances = new LinkedHashSet<>();
  /**
   * Empty until setLogLevel is called; until then loggers keep their logback-configured levels.
   */
  private static Optional<LogLevel> currentLogLevel = Optional.empty();
  public static final String DIFFBLUE_LOGGER = "com.zalviren";
  private static final String VERBOSE_INFO = "VERBOSE_INFO";
  public static final String DIFFBLUE_LOGGING_DIRECTORY_PROPERTY = "com.zalviren.logging.directory";
  public static final String LOG_SUBDIRECTORY = "log";

  static {
    setLoggingDirectory(
        DefaultConfiguration.getDiffblueDirectory(DefaultConfiguration.getDefaultWorkingDirectory()));
  }

  /**
   * Set the path to the directory where the log will be created if it configured to log to a file.
   *
   * @param diffblueDirectory The directory whose log subdirectory will hold the log.
   */
  public static void setLoggingDirectory(Path diffblueDirectory) {
    // For example, "work/.diffblue" becomes the absolute, normalized "<cwd>/work/.diffblue/log".
    // Only readers of the property after this call see the change.
    System.setProperty(
        DIFFBLUE_LOGGING_DIRECTORY_PROPERTY,
        diffblueDirectory.resolve(LOG_SUBDIRECTORY).toAbsolutePath().normalize().toString());
  }

  /**
   * Creates a new logger instance for the given name. All loggers generated via this function will
   * be able to be updated with a new loglevel via setLogLevel().
   *
   * @param name The name of the Logging element to be used
   * @return The logging instance to use for logging info.
   */
  public static synchronized Logger getLogger(String name) {
    Logger newLogger = org.slf4j.LoggerFactory.getLogger(name);
    updateLogLevelIfSet(newLogger);
    loggerInstances.add(newLogger);
    return newLogger;
  }

  /**
   * Creates a new logger instance for the given class. All loggers generated via this function will
   * be able to be updated with a new loglevel via setLogLevel().
   *
   * @param theClass The class that the logger operates on
   * @return The logging instance to use for logging info.
   */
  public static synchronized Logger getLogger(Class<?> theClass) {
    Logger newLogger = org.slf4j.LoggerFactory.getLogger(theClass);
    updateLogLevelIfSet(newLogger);
    loggerInstances.add(newLogger);
    return newLogger;
  }

  public static Marker getVerboseInfoMarker() {
    return MarkerFactory.getMarker(VERBOSE_INFO);
  }

  /** The marker of messages that only the log files show, as {@link #getVerboseInfoMarker()}. */
  public static Marker getMarker() {
    return getVerboseInfoMarker();
  }

  /**
   * Loads the logback configuration again (the file named by {@code logback.configurationFile},
   * else {@code logback.xml}), so that its log files go to the logging directory set by this
   * class even when logback started before it. A level set by setLogLevel stays in force.
   */
  public static synchronized void configure() {
    if (!(org.slf4j.LoggerFactory.getILoggerFactory() instanceof LoggerContext)) {
      return;
    }
    LoggerContext context = (LoggerContext) org.slf4j.LoggerFactory.getILoggerFactory();
    context.reset();
    try {
      new ContextInitializer(context).autoConfig();
    } catch (JoranException e) {
      // Logback has recorded the cause as a status; without a configuration nothing is logged.
      StatusPrinter.printInCaseOfErrorsOrWarnings(context);
    }
    loggerInstances.forEach(LoggerFactory::updateLogLevelIfSet);
  }

  /**
   * This setter for the log level will ensure that all the loggers created via {@link
   * LoggerFactory#getLogger(String)} will be updated to log at the new log level.
   *
   * @param level the desired new log level
   */
  public static synchronized void setLogLevel(LogLevel level) {
    // Stored first so loggers created later also get it. An explicit level stops these loggers
    // inheriting from their parents.
    currentLogLevel = Optional.of(level);
    loggerInstances.forEach(LoggerFactory::updateLogLevel);
  }

  /**
   * This getter for the log level will allow code to determine the current logging level. This is
   * determined from the configured logger for the defined tree
   *
   * @return the current log level
   */
  public static synchronized LogLevel getLoglevel() {
    // Get the Diffblue logger
    Logger logger = getLogger(DIFFBLUE_LOGGER);
    // If its a logging instance
    if (logger instanceof ch.qos.logback.classic.Logger) {
      // Cast it so we can ask for its effective level
      ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
      // The effective level comes from the nearest ancestor with a level set.
      ch.qos.logback.classic.Level level = logbackLogger.getEffectiveLevel();
      if (level != null) {
        return LogLevel.ofName(level.toString());
      }
    }
    // Null when the binding is not logback.
    return null;
  }

  /**
   * If a log level has been set via {@link LoggerFactory#setLogLevel(LogLevel)}, update the given
   * logger to use it.
   */
  private static void updateLogLevelIfSet(Logger logger) {
    if (currentLogLevel.isPresent()) {
      updateLogLevel(logger);
    }
  }

  /**
   * Only valid once a level is set; otherwise get() throws NoSuchElementException.
   */
  private static void updateLogLevel(Logger logger) {
    // We currently assume that the logback classic is the provider for logging
    if (logger instanceof ch.qos.logback.classic.Logger) {
      ((ch.qos.logback.classic.Logger) logger).setLevel(mapLogbackLevel(currentLogLevel.get()));
    } else {
      // The warning goes through the logger that could not be reconfigured, so it obeys that
      // logger's existing level.
      logger.warn(
          "Unable to set log level for logger "
              + logger.getName()
              + " of type "
              + logger.getClass().getName());
    }
  }

  private static ch.qos.logback.classic.Level mapLogbackLevel(LogLevel level) {
    switch (level) {
      case ALL:
        return ch.qos.logback.classic.Level.ALL;
      case TRACE:
        return ch.qos.logback.classic.Level.TRACE;
      case DEBUG:
        return ch.qos.logback.classic.Level.DEBUG;
      case INFO:
        return ch.qos.logback.classic.Level.INFO;
      case WARN:
        return ch.qos.logback.classic.Level.WARN;
      case ERROR:
        return ch.qos.logback.classic.Level.ERROR;
      case OFF:
        return ch.qos.logback.classic.Level.OFF;
      default:
        throw new IllegalArgumentException("Unrecognized log level " + level);
    }
  }

  public static void disableOtherLoggers() {
    // logback reads this property only on first initialisation, so it must be set before any
    // logger is obtained.
    System.setProperty("logback.configurationFile", "logback-off.xml");
  }
}
