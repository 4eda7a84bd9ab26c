package com.zalviren.cover.commons.io;

public final class HeadlessSetup extends DisposableBase {

  /**
   * Enables headless mode in Java so that AWT does not try
   * to connect to a display.
   */
  public static void enableHeadless() {
    System.setProperty("java.awt.headless", "true");
  }
}
