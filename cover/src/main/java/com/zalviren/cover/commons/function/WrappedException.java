package com.zalviren.cover.commons.function;

import java.util.concurrent.Callable;

/**
 * Wraps an {@link Exception} in a {@link RuntimeException}.
 *
 * <p>Useful for implementing {@link java.util.function.Supplier}s that throw
 * {@link Exception}s.
 */
public class WrappedException extends RuntimeException {

  private WrappedException(Exception wrappedException) {
    super();
    // No message is given, so getMessage() is null and the wrapped exception is reachable only as
    // the cause.
    initCause(wrappedException);
  }

  /**
   * Wraps an {@link Exception} in an instance of {@link WrappedException}.
   */
  public static WrappedException wrap(Exception wrappedException) {
    return new WrappedException(wrappedException);
  }

  /**
   * Unwraps an {@link Exception} from a {@link WrappedException}.
   */
  public Exception unwrap() {
    // The cast holds because the only constructor sets an Exception as the cause.
    return (Exception) getCause();
  }

  /**
   * Runs a {@link Callable} and unwraps any {@link WrappedException} it encounters.
   */
  public static <ReturnType> ReturnType runAndUnwrap(
      Callable<ReturnType> task) throws Exception {
    try {
      return task.call();
    } catch (WrappedException e) {
      // Only a WrappedException thrown by the task itself is unwrapped; any other exception
      // propagates unchanged.
      throw e.unwrap();
    }
  }
}
