package com.zalviren.fuzztest.shared.proxy;

/**
 * Handle for capturing user code output. Closing it ends the capture.
 */
public interface UserCodeIOCaptureHandle extends AutoCloseable {
  /**
   * Closing ends the capture. Narrowed so that try-with-resources needs no catch for checked
   * exceptions.
   */
  @Override
  void close(); // override to remove checked exception
}
