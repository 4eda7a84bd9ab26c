package com.zalviren.cover.commons.functional;

import java.util.concurrent.Callable;

/**
 * Wrapper for exceptions. To be used when {@link java.lang.Runnable}, {@link java.util.concurrent.Callable}
 * and {@link java.util.function.Supplier} don't allow throwing checked exceptions. Use sparingly.
 */

@SuppressWarnings("checkstyle:DesignForExtension")
public class WrappedException extends RuntimeException {
  private WrappedException(Exception cause) {
    initCause(cause);
  }

  /**
   * Wraps an exception.
   *
   * @param e the exception to wrap
   * @return the wrapper
   */
  public static WrappedException wrap(Exception e) {
    return new WrappedException(e);
  }

  /**
   * Reveals the wrapped exception.
   *
   * @return the wrapped exception
   */
  public Exception unwrap() {
    return (Exception) getCause();
  }

  /**
   * Wraps a callable and unwraps the possible {@link WrappedException} before rethrowing it.
   *
   * @param callable     the callable to call
   * @param <ReturnType> the return type
   * @return the result
   * @throws Exception the wrapped exception
   */
  public static <ReturnType> ReturnType runAndUnwrap(Callable<ReturnType> callable) throws Exception {
    try {
      return callable.call();
    } catch (WrappedException e) {
      throw e.unwrap();
    }
  }
}
