package com.zalviren.cover.errors;

/** A checked exception providing a user-readable message and a debug message. */
public final class DebugException extends Exception {

  /**
   * Held apart from getMessage, so the user-facing text and the debugging detail can differ.
   */
  private final String debugMessage;

  /**
   * Creates a {@code DebugException} from a user-facing message and a debug-facing message.
   *
   * @param message user-facing exception message.
   * @param debugMessage debug-facing exception message.
   */
  public DebugException(String message, String debugMessage) {
    // getMessage returns only the user-facing text. The debug text is reachable only through
    // getDebugMessage.
    super(message);
    this.debugMessage = debugMessage;
  }

  /**
   * Creates a {@code DebugException} from a user-facing message, a debug-facing message and a cause
   * of this exception.
   *
   * @param message user-facing exception message.
   * @param debugMessage debug-facing exception message.
   * @param cause the cause (which is saved for later retrieval by the {@link #getCause()}) method).
   *     (A <tt>null</tt> value is permitted, and indicates that the cause is nonexistent or
   *     unknown.)
   */
  public DebugException(String message, String debugMessage, Throwable cause) {
    super(message, cause);
    this.debugMessage = debugMessage;
  }

  /** @return the debugMessage */
  public final String getDebugMessage() {
    return debugMessage;
  }
}
