package com.zalviren.cover.commons.io;

import java.io.OutputStream;

/**
 * A sink for output that will throw it away.
 */
public final class NullOutputStream extends OutputStream {

  public static final NullOutputStream INSTANCE = new NullOutputStream();

  @Override
  public void write(int b) {
    // Do nothing with it.
  }

  @Override
  public void write(byte[] b) {
    // Do nothing with it.
  }

  @Override
  public void write(byte[] b, int off, int len) {
    // Do nothing with it.
  }
}
