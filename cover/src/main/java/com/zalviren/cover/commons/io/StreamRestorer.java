package com.zalviren.cover.commons.io;

/**
 * Utility class that disables {@link StreamRedirector} for the while of its existence.
 * This is useful when using a try-with-resources statement.
 */
public final class StreamRestorer implements AutoCloseable {

  private final boolean wasRedirected;

  /**
   * Creates a new restorer that will disable the stream forwarding;
   * {@link #close()} is expected to be called as soon as the forwarding can be enabled again.
   */
  public StreamRestorer() {
    wasRedirected = StreamRedirector.INSTANCE.disable();
  }

  /**
   * Restores the stream forwarding if it was initially enabled.
   * You can call {@link StreamRedirector#enable()} at any time to restore the forwarding.
   */
  @Override
  public void close() {
    if (wasRedirected) {
      StreamRedirector.INSTANCE.enable();
    }
  }
}
