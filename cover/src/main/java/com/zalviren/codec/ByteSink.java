package com.zalviren.codec;

/** The opposite side of `ByteSource`, exposing methods to write out an ordered series of raw bytes. */
interface ByteSink {
  /** Write one byte to the byte sink. */
  void writeByte(byte b);

  /** Write a two-byte integer to the byte sink. */
  void writeShort(short s);

  /** Write a four-byte integer to the byte sink. */
  void writeInt(int i);

  /** Write an eight-byte integer to the byte sink. */
  void writeLong(long l);

  /** Write all bytes of the given array to the byte sink. */
  void writeBytes(byte[] array);
}
