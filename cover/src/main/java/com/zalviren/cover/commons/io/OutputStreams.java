package com.zalviren.cover.commons.io;

import java.io.OutputStream;

/** Shared output streams. */
public final class OutputStreams {

  /**
   * Where the test runners' progress text goes. It is thrown away: a runner returns the failures
   * of its run.
   */
  public static final OutputStream testOutput = NullOutputStream.INSTANCE;

  private OutputStreams() {}
}
