package com.zalviren.cover.agent;

/**
 * The replacements for wall-clock calls that the clock step writes into the code under test. Its
 * public static methods are named by the clock table, an encrypted resource that this build does
 * not have: without it no call is rewritten, and no replacement is named here.
 */
public final class InjectedClockRuntime {
  private InjectedClockRuntime() {}
}
