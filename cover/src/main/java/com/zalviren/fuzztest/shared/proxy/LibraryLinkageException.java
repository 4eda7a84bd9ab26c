package com.zalviren.fuzztest.shared.proxy;

/** Wraps a {@link LinkageError} raised while linking against a library. */
public class LibraryLinkageException extends Exception {

  StackTraceElement stackTraceElement;

  /**
   * Keeps the error's top frame, so the error must carry at least one stack frame.
   */
  public LibraryLinkageException(LinkageError cause) {
    this(cause, cause.getStackTrace()[0]);
  }

  public LibraryLinkageException(LinkageError cause, StackTraceElement stackTraceElement) {
    super(cause);
    this.stackTraceElement = stackTraceElement;
  }
}
