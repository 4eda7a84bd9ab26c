/*
 * Keeps one static flag: callFound sets it, reset clears it, wasCallFound reads it; ensureLoaded
 * does nothing.
 */
package com.zalviren.cover.agent;

public class VirtualThreadBuilderRuntime {
  public static void ensureLoaded() {}

  private static boolean callFound;

  public static void callFound() {
    callFound = true;
  }

  public static void reset() {
    callFound = false;
  }

  public static boolean wasCallFound() {
    return callFound;
  }
}
