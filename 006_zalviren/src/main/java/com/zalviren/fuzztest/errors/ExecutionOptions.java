package com.zalviren.fuzztest.errors;

import java.util.concurrent.Callable;

public class ExecutionOptions {
  private final boolean enabled;

  /**
   * defaultValue is not used. A captured error is thrown, and anything escaping capture, except
   * ThreadDeath, is thrown as an unexpected-exception error.
   */
  public static <ReturnType> ReturnType runSafely(Callable<ReturnType> s, ReturnType defaultValue) {
    Outcome<ReturnType> o = runCaptured(() -> ErrorHandlingGenerator.executeCaptured(s));
    if (o.error != null) {
      throw o.error;
    }
    return o.value;
  }

  private static <ReturnType> Outcome<ReturnType> runCaptured(Callable<Outcome<ReturnType>> callable) {
    try {
      return callable.call();
    } catch (ThreadDeath e) {
      throw e;
    } catch (Throwable e) {
      return new Outcome<>(ErrorFactory.unexpectedException(new StringBuilder()
              .append("Exception: ")
            .append(e.toString()).toString(), e));
    }
  }

  public static ExecutionOptions create() {
    // Options made here are always disabled.
    return new ExecutionOptions(false);
  }

  public ExecutionOptions(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
