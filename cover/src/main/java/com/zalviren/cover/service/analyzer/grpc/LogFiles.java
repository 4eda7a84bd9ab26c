/*
 * Carries the user and support log paths received from another process, and logInto installs a
 * given LogFiles as the session returned by the base class's supplier.
 */
package com.zalviren.cover.service.analyzer.grpc;

import java.nio.file.Path;
import java.nio.file.Paths;

public final class LogFiles extends com.zalviren.cover.logging.LogFiles {
  private final Path userLogPath;
  private final Path supportLogPath;

  public LogFiles(String userLogFile, String supportLogFile) {
    // Paths.get only parses; neither file is checked or created.
    userLogPath = Paths.get(userLogFile);
    supportLogPath = Paths.get(supportLogFile);
  }

  public static void logInto(com.zalviren.cover.logging.LogFiles logSession) {
    setUserInterfaceLogFileSupplier(() -> logSession);
  }

  @Override
  public final Path getUserLog() {
    return userLogPath;
  }

  @Override
  public final Path getSupportLog() {
    return supportLogPath;
  }
}
