package com.zalviren.cover.sandbox.monitor;

import com.zalviren.cover.agent.defender.Runtime;

/**
 * Looks after what the sandbox tracked while a test ran: the trackers of the defender's policies
 * (files, sockets and the like that the test left open) report after each run and start clean for
 * the next one.
 */
public final class SandboxMonitor {

  private SandboxMonitor() {}

  /** Lets each policy's tracker report what the run left behind. */
  public static void checkAfterRun() {
    Runtime.isClean();
  }

  /** Forgets what the trackers recorded. */
  public static void reset() {
    Runtime.clean();
  }
}
