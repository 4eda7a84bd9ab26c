package com.zalviren.cover.logging;

import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * Locates active log files of the current process.
 */
public abstract class LogFileLocator {
  /**
   * Each getInstance call builds a new locator, and setFactory affects every later call.
   */
  private static Supplier<LogFileLocator> factory = DefaultLogFileLocator::create;

  /** @return absolute path to the current User log file */
  public abstract Path getUserLogFile();

  /** @return absolute path to the current support log file */
  public abstract Path getSupportLogFile();

  protected static void setFactory(Supplier<LogFileLocator> customFactory) {
    factory = customFactory;
  }

  public static LogFileLocator getInstance() {
    return factory.get();
  }
}
