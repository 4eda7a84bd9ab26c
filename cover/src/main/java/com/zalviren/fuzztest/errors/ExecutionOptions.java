/*
 * Holds one immutable enabled flag; create() always yields disabled options, while the constructor
 * accepts either value.
 */
package com.zalviren.fuzztest.errors;

public class ExecutionOptions {
  private final boolean enabled;

  public static ExecutionOptions create() {
    // Options made here are always disabled.
    return new ExecutionOptions(false);
  }

  public ExecutionOptions(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
