package com.zalviren.cover.commons.io;

/**
 * Filter for the regular System.out stream that saves the original state at creation and restores
 * it on calling {@link AutoCloseable#close()}
 */
public class ScopedSysoutFilter implements AutoCloseable {

  private final boolean outputWasEnabled;

  /** Set a filter for system out on creation. */
  public ScopedSysoutFilter() {
    this.outputWasEnabled = UserCodeIOController.INSTANCE.disableStandardIO();
  }

  @Override
  public void close() {
    if (this.outputWasEnabled) {
      UserCodeIOController.INSTANCE.enableStandardIO();
    }
  }
}
