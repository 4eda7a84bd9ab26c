package com.zalviren.cover.agent.common;

/**
 * An enum type for the global lock object, with a single value.
 */
public enum GlobalAgentLockObject {
  /**
   * The single constant gives one shared instance per class loader to synchronize on.
   */
  SINGLETON;
}
