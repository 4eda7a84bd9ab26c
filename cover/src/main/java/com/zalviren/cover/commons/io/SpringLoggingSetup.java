package com.zalviren.cover.commons.io;

public final class SpringLoggingSetup extends DisposableBase {

  /**
   * Disables SpringBoot from initialising log files when it
   * starts, if it is on the project's classpath.
   */
  public static void disableSpringLogging() {
    System.setProperty("org.springframework.boot.logging.LoggingSystem", "none");
  }
}
