package com.zalviren.fuzztest.shared.proxy;

/**
 * To be used in a try-with-resource block; capture of user code I/O ends when it is closed.
 */
public interface UserCodeIOCaptureHandle extends AutoCloseable {

  /**
   * Narrowed to throw nothing checked, so try-with-resources needs no catch.
   */
  @Override
  void close();
}
