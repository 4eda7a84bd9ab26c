package com.zalviren.cover.agent;

/**
 * The cause of the {@link ThreadDeath} thrown by {@link ThreadStoppingAndExceptionHandlingRuntime}
 * when a method of the code under test exceeds the back jump limit: names the frame that made the
 * last back jump.
 */
public class UnboundedLoopException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public UnboundedLoopException(String className, String methodName, int lineNumber) {
    super(String.format(
        "Back jump limit exceeded in %s.%s (line %d)", className, methodName, lineNumber));
  }
}
