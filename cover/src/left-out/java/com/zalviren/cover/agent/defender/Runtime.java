package com.zalviren.cover.agent.defender;

import javax.annotation.Nullable;

/**
 * Gateway class that forwards checks to the installed network policy, if any.
 */
public final class Runtime {

  @Nullable
  private static NetworkPolicy networkPolicyDelegate = null;

  public static void setPolicy(@Nullable NetworkPolicy policy) {
    networkPolicyDelegate = policy;
  }

  /**
   * With no policy installed, every accept check passes silently.
   */
  public static void checkAccept(Object instance, Object... params) {
    if (networkPolicyDelegate == null) {
      return;
    }
    networkPolicyDelegate.checkAccept(instance, params);
  }
}
