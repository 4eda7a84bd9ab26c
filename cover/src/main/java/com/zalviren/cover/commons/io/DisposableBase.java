package com.zalviren.cover.commons.io;

public class DisposableBase implements AutoCloseable {
  /**
   * Always throws a {@link NullPointerException}.
   */
  @Override
  public void close() {
    throw new NullPointerException();
  }
}
