package com.zalviren.cover.commons.io;

import com.zalviren.fuzztest.shared.proxy.UserCodeIOCaptureHandle;

public interface IoCapture extends UserCodeIOCaptureHandle {

  /**
   * Creates a new IO capture that will merge stderr and stdout as needed.
   *
   * @return A new IO capture
   */
  static IoCapture create() {
    return new ConsoleCapture();
  }
}
