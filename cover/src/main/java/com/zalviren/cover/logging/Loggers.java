package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;

import com.zalviren.cover.utils.DefaultConfiguration;

import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * Creates loggers and applies an overriding log level to them.
 */
public final class Loggers {

  static {
    // Ensure the logging system is configured with a directory where it should write.
    final Path logDirectory = DefaultConfiguration.getDiffblueDirectory(
        DefaultConfiguration.getDefaultWorkingDirectory())
        .resolve("log")
        .toAbsolutePath()
        .normalize();
    // Set before this class first calls LoggerFactory, so a configuration read at that point can
    // use this directory.
    System.setProperty("com.zalviren.logging.directory", logDirectory.toString());
  }

  /**
   * Loggers to reapply level to when changed.
   */
  private static Collection<Logger> loggers = new LinkedHashSet<>();

  /**
   * Overridden log level.
   */
  private static Optional<LogLevel> levelOverride = Optional.empty();

  /**
   * Every call registers the logger; a logger already registered is kept only once.
   */
  public static synchronized Logger getLogger(String name) {
    Logger logger = LoggerFactory.getLogger(name);
    applyCurrentLevel(logger);
    loggers.add(logger);
    return logger;
  }

  public static synchronized Logger getLogger(Class<?> clazz) {
    Logger logger = LoggerFactory.getLogger(clazz);
    applyCurrentLevel(logger);
    loggers.add(logger);
    return logger;
  }

  /**
   * This marker is used to mark a slf4j log message as very verbose.
   */
  public static Marker getVerboseMarker() {
    return MarkerFactory.getMarker("VERBOSE_INFO");
  }

  /**
   * The override applies to every logger already handed out and, through applyCurrentLevel, to
   * loggers obtained later.
   */
  public static synchronized void setLevel(LogLevel level) {
    levelOverride = Optional.of(level);
    loggers.forEach(Loggers::applyLevel);
  }

  public static synchronized LogLevel getLevel() {
    // Goes through getLogger, so the logger is registered once if not already present.
    Logger logger = getLogger("com.zalviren");
    if (logger instanceof ch.qos.logback.classic.Logger
        && ((ch.qos.logback.classic.Logger) logger).getEffectiveLevel() != null) {
      return LogLevel.ofName(
          ((ch.qos.logback.classic.Logger) logger).getEffectiveLevel().toString());
    } else {
      // Non-logback loggers have no readable effective level here.
      return null;
    }
  }

  private static void applyCurrentLevel(Logger logger) {
    if (levelOverride.isPresent()) {
      applyLevel(logger);
    }
  }

  /**
   * This works for {@code logback} like logger setup configuration only.
   */
  private static void applyLevel(Logger logger) {
    if (logger instanceof ch.qos.logback.classic.Logger) {
      ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
      // Safe to call get(): callers reach this only after an override is set.
      LogLevel level = levelOverride.get();
      Level logbackLevel;
      switch (level) {
        case ALL: logbackLevel = Level.ALL; break;
        case TRACE: logbackLevel = Level.TRACE; break;
        case DEBUG: logbackLevel = Level.DEBUG; break;
        case INFO: logbackLevel = Level.INFO; break;
        case WARN: logbackLevel = Level.WARN; break;
        case ERROR: logbackLevel = Level.ERROR; break;
        case OFF: logbackLevel = Level.OFF; break;
        default: throw new IllegalArgumentException("Unrecognized log level " + level);
      }
      logbackLogger.setLevel(logbackLevel);
    } else {
      // The warning is logged through the logger whose level could not be set.
      logger.warn("Unable to set log level for logger " + logger.getName() + " of type "
          + logger.getClass().getName());
    }
  }

  public static void disableLogback() {
    // Only takes effect if set before logback reads its configuration.
    System.setProperty("logback.configurationFile", "logback-off.xml");
  }

}
