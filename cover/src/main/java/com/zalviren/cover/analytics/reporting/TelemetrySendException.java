package com.zalviren.cover.analytics.reporting;

/** An event could not be delivered. */
public class TelemetrySendException extends RuntimeException {
  public TelemetrySendException(Throwable cause) {
    super(cause);
  }
}
