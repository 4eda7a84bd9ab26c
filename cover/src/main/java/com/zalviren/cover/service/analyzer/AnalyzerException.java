package com.zalviren.cover.service.analyzer;

/** A call to the analyzer that failed. */
public class AnalyzerException extends RuntimeException {
  public AnalyzerException(final String message) {
    super(message);
  }

  public AnalyzerException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
