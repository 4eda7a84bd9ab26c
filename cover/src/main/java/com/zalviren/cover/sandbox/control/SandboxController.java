package com.zalviren.cover.sandbox.control;

import com.zalviren.cover.agent.defender.Runtime;
import com.zalviren.cover.sandbox.monitor.SandboxMonitor;

/**
 * Whether the sandbox can guard the code under test in this session: its runtime, the agent's
 * defender, is there and has read its policy table ({@code defender.properties}).
 */
public final class SandboxController {

  private static final SandboxController INSTANCE = new SandboxController();

  private SandboxController() {}

  public static SandboxController getInstance() {
    return INSTANCE;
  }

  /** Starts the session's sandbox clean, if its runtime is there. */
  public void reset() {
    if (isAvailable(0)) {
      SandboxMonitor.reset();
    }
  }

  /**
   * True once the sandbox's runtime has started. It starts when its class is first used, so there
   * is nothing to wait for: {@code timeoutMillis} bounds no wait.
   */
  public boolean isAvailable(long timeoutMillis) {
    try {
      Runtime.getDangerousMethods();
      return true;
    } catch (LinkageError e) {
      return false;
    }
  }

  /**
   * True if the sandbox cannot start here because its policy table is not on the class path, as
   * opposed to a runtime that failed to start.
   */
  public boolean isUnsupported() {
    return SandboxController.class.getResource("/" + Runtime.DEFENDER_PROPERTIES) == null;
  }
}
