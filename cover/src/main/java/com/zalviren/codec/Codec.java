package com.zalviren.codec;

/**
 * read must consume exactly the bytes write produced, in the same order.
 */
public interface Codec<T> {
  /** Write a value to the byte output stream. */
  void write(T object, ByteSink out);

  /** Create a value decoded from the byte input stream. */
  T read(ByteSource in);
}
