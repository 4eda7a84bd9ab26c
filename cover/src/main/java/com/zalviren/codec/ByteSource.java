package com.zalviren.codec;

/** A byte source from which values are read in order. */
interface ByteSource {
  /** Read one byte from the byte source. */
  byte readByte();

  /** Read a two-byte integer from the byte source. */
  short readShort();

  /** Read a four-byte integer from the byte source. */
  int readInt();

  /** Read an eight-byte integer from the byte source. */
  long readLong();

  /** Read any remaining bytes from the byte source. */
  byte[] readRemaining();

  /** Read the given number of bytes from the byte source. */
  byte[] readBytes(int length);

  /** Whether there are bytes left to read. */
  boolean hasRemaining();
}
