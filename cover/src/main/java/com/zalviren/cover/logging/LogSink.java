/*
 * Receives log messages as raw byte arrays through send or flush.
 */
package com.zalviren.cover.logging;

public interface LogSink {
  void send(byte[] message);

  void flush(byte[] message);

}
