package com.zalviren.cover.logging;

import java.nio.file.Path;
import java.util.function.Supplier;

/** Provides the log files to be included in the error report. */
public abstract class LogFiles {
  /** The name of the user-facing log appender. */
  public static final String USER_LOG_APPENDER_NAME = "user-log-appender";
  /** The name of the support log appender. */
  public static final String SUPPORT_LOG_APPENDER_NAME = "support-log-appender";
  /** Supplies an instance of LogFiles to use when performing actions in the user interface. */
  private static Supplier<LogFiles> userInterfaceLogFileSupplier = LocalLogFiles::ofLogbackXml;

  /**
   * Gets the user log file path.
   *
   * <p>Assumes the file is now closed and safe to read.
   *
   * @return The path to the log file
   */
  public abstract Path getUserLog();

  /**
   * Gets the support log file path.
   *
   * <p>Assumes the file is now closed and safe to read.
   *
   * @return The path to the log file
   */
  public abstract Path getSupportLog();

  /**
   * Supplies the {@link LogFiles} that this class will provide via {@link
   * #getUserInterfaceLogFiles()}.
   *
   * @param userInterfaceLogFileSupplier Supplies an instance of LogFiles to use when performing
   *     actions in the user interface.
   */
  protected static void setUserInterfaceLogFileSupplier(
      Supplier<LogFiles> userInterfaceLogFileSupplier) {
    // The change is global: every later caller of getUserInterfaceLogFiles, on any thread, gets
    // instances from the new supplier.
    LogFiles.userInterfaceLogFileSupplier = userInterfaceLogFileSupplier;
  }

  /**
   * Gets the {@link LogFiles} provided by the supplier assigned in {@link
   * #setUserInterfaceLogFileSupplier(Supplier)}
   *
   * @return The {@link LogFiles} provided by the supplier
   */
  public static LogFiles getUserInterfaceLogFiles() {
    // The supplier runs on every call; the default one looks up the logback appenders again each
    // time, so a reconfigured context is reflected.
    return userInterfaceLogFileSupplier.get();
  }
}
