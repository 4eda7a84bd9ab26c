package com.zalviren.assertion;

/** The test method could not be analysed, instrumented or run. */
public final class AnalysisException extends Exception {
  public AnalysisException(String message) {
    super(message);
  }

  public AnalysisException(String message, Throwable cause) {
    super(message, cause);
  }
}
