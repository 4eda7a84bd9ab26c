/*
 * Classifies the host by substring tests on the lower-cased os.name, which is read once when the
 * class loads. Because the tests are independent, more than one may hold for the same name. It
 * also judges JVM bitness from system properties.
 */
package com.zalviren.cover.utils;

public class Platform {

  private static String OS = System.getProperty("os.name").toLowerCase();

  public static final boolean isWindows() {

    return (OS.indexOf("win") >= 0);
  }

  public static final boolean isMac() {

    return (OS.indexOf("mac") >= 0);
  }

  public static final boolean isUnix() {

    return (OS.indexOf("nix") >= 0
        || OS.indexOf("nux") >= 0
        || OS.indexOf("aix") >= 0);
  }

  public static final boolean isSolaris() {

    return (OS.indexOf("sunos") >= 0);
  }

  public static final boolean is64BitJvm() {

    boolean is64bit = false;

    // sun.arch.data.model takes precedence, and only the exact value "64" counts. A value such as
    // "32" returns false without os.arch being checked.
    String dataModel = System.getProperty("sun.arch.data.model");
    if (dataModel != null) {
      if (dataModel.equals("64")) is64bit = true;
    } else {
      // If sun.arch.data.model is not set, check 'os.arch'

      String arch = System.getProperty("os.arch", "no arch").toLowerCase();

      // A missing os.arch defaults to "no arch", which matches none of these names and gives
      // false.
      if (arch.equals("x86_64") || arch.equals("amd64") || arch.equals("aarch64")) {
        is64bit = true;
      }
    }

    return (is64bit);
  }

  // NOTE: You may want to see package "org.apache.commons.lang3.SystemUtils"

  public Platform() {}
}
