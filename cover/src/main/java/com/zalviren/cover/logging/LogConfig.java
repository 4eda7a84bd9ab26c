package com.zalviren.cover.logging;

import ch.qos.logback.classic.Level;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central API for this package. Built on top of SLF4J / logback. Provides
 * control over the logging level and factory methods for generating
 * loggers.
 *
 * <p>All loggers constructed using this class will have their logging setting
 * applied. Additionally, all of them will have their logging level set when
 * setLevel is called.
 */
public final class LogConfig {

  static {
    // Console threshold in force until setLevel overwrites this property.
    System.setProperty("CONSOLE_LOG_LEVEL", "WARN");
  }

  /**
   * Every logger handed out is kept so that setLevel can change it later. The list only grows, and
   * a name requested twice is held twice.
   */
  private static Collection<Logger> loggers = new LinkedList<>();
  /**
   * Empty until setLevel is called. Until then, loggers keep the level from the logback
   * configuration.
   */
  private static Optional<LogLevel> level = Optional.empty();

  /**
   * Creates a logger with the logging configuration applied.
   *
   * @param name name of the logger
   */
  public static Logger getLogger(String name) {
    org.slf4j.Logger logger = LoggerFactory.getLogger(name);
    applyLevelIfSet(logger);
    loggers.add(logger);
    return logger;
  }

  /**
   * Creates a logger with the logging configuration applied.
   *
   * @param clazz Class this instance will be used for
   */
  public static Logger getLogger(Class<?> clazz) {
    org.slf4j.Logger logger = LoggerFactory.getLogger(clazz);
    applyLevelIfSet(logger);
    loggers.add(logger);
    return logger;
  }

  /**
   * Sets the logging level for all loggers created by this class. Overrides any configured value.
   *
   * @param logLevel new logging level
   */
  public static void setLevel(LogLevel logLevel) {
    level = Optional.of(logLevel);
    // Keeps the console threshold in line with the chosen level.
    System.setProperty("CONSOLE_LOG_LEVEL", logLevel.toString().toUpperCase());
    loggers.forEach(LogConfig::applyLevel);
  }

  private static void applyLevelIfSet(org.slf4j.Logger logger) {
    if (level.isPresent()) {
      applyLevel(logger);
    }
  }

  /**
   * Reached only when level is present, so level.get() cannot throw. Loggers not backed by logback
   * only get a warning, and their level stays unchanged.
   */
  private static void applyLevel(org.slf4j.Logger logger) {
    if (logger instanceof ch.qos.logback.classic.Logger) {
      ch.qos.logback.classic.Logger logbackLogger = (ch.qos.logback.classic.Logger) logger;
      LogLevel logLevel = level.get();
      Level logbackLevel;
      switch (logLevel) {
        case ALL:
          logbackLevel = Level.ALL; break;
        case TRACE:
          logbackLevel = Level.TRACE; break;
        case DEBUG:
          logbackLevel = Level.DEBUG; break;
        case INFO:
          logbackLevel = Level.INFO; break;
        case WARN:
          logbackLevel = Level.WARN; break;
        case ERROR:
          logbackLevel = Level.ERROR; break;
        case OFF:
          logbackLevel = Level.OFF; break;
        // Reachable only if LogLevel gains a constant without a matching case here.
        default:
          throw new IllegalArgumentException(
              "Unrecognized log level " + logLevel);
      }
      logbackLogger.setLevel(logbackLevel);
    } else {
      logger.warn("Unable to set log level for logger " + logger.getName()
          + " of type " + logger.getClass().getName());
    }
  }
}
