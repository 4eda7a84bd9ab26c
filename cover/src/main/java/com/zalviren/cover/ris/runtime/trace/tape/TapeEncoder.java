package com.zalviren.cover.ris.runtime.trace.tape;

import com.zalviren.cover.ris.runtime.util.StringFormat;

import java.nio.ByteBuffer;

/** Holds the buffer that a thread encodes its tape records into. */
public class TapeEncoder {

  /**
   * TapeWriter clears and reuses this buffer rather than replacing it.
   */
  public final ByteBuffer buffer;

  public TapeEncoder(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  @Override
  public String toString() {
    return StringFormat.format(
        "TapeEncoder{pos=%d lim%d cap=%d}", buffer.position(), buffer.limit(), buffer.capacity());
  }
}
