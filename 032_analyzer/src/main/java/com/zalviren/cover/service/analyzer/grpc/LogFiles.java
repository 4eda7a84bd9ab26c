package com.zalviren.cover.service.analyzer.grpc;

import com.zalviren.cover.logging.LogSession;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Log session that carries fixed user and support log paths received in the analyzer
 * configuration.
 */
public final class LogFiles extends LogSession {
  private final Path userLogPath;
  private final Path supportLogPath;

  public LogFiles(String userLogFile, String supportLogFile) {
    userLogPath = Paths.get(userLogFile);
    supportLogPath = Paths.get(supportLogFile);
  }

  /**
   * Every later session lookup gets this same instance.
   */
  public static void logInto(LogSession logSession) {
    setSessionSupplier(() -> logSession);
  }

  @Override
  public final Path getUserLogPath() {
    return userLogPath;
  }

  @Override
  public final Path getSupportLogPath() {
    return supportLogPath;
  }
}
