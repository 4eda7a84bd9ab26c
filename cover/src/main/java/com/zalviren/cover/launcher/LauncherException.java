package com.zalviren.cover.launcher;

/**
 * Cover Launcher exceptions always result in a fatal diagnosis being emitted to the user and
 * the launcher terminating the JVM. This never prints a stack trace.
 */
@SuppressWarnings("unused")
public class LauncherException extends Exception {
  /**
   * A simple exception with just a message.
   *
   * @param message The message to emit.
   */
  public LauncherException(final String message) {
    super(message);
  }

  /**
   * A simple exception with just a message and a cause.
   *
   * @param message The message to emit.
   * @param cause The exception that caused this error.
   */
  public LauncherException(final String message, final Throwable cause) {
    super(message, cause);
  }

  /**
   * This exception wrapping brings with it some formatting ergonomics.
   *
   * @param message The message to format.
   * @param arguments The arguments to format into the message.
   *
   * @see String#format
   */
  public LauncherException(final String message, final Object... arguments) {
    // String.format throws if the placeholders and arguments do not match. A one-argument call
    // selects the plain String constructor and is never formatted.
    this(String.format(message, arguments));
  }

  /**
   * This exception wrapping brings with it some formatting ergonomics and a cause.
   *
   * @param message The message to format.
   * @param cause The exception that caused this error.
   * @param arguments The arguments to format into the message.
   *
   * @see String#format
   */
  public LauncherException(final String message, final Throwable cause, final Object... arguments) {
    // Because of overload resolution, (message, cause) with no further arguments picks the
    // two-argument constructor, so that message is used verbatim.
    this(String.format(message, arguments), cause);
  }
}
