/*
 * Checked exception raised when a detector cannot find or parse a version.
 */
package com.zalviren.cover.commons.dependency.detectors;

public final class DetectionException extends Exception {
  public DetectionException(String msg) {
    super(msg);
  }

  public DetectionException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
