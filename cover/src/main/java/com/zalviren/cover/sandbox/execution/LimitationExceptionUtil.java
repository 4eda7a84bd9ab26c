package com.zalviren.cover.sandbox.execution;

import com.zalviren.cover.message.BaseMessage;
import com.zalviren.cover.message.limitation.ClassLoadingMessage;
import com.zalviren.cover.message.limitation.SandboxingPolicyViolationMessage;
import com.zalviren.cover.message.limitation.StaticInitializerMessage;

import java.util.List;

/** Explains why user code could not be loaded, as the limitation that the report shows. */
public final class LimitationExceptionUtil {
  private LimitationExceptionUtil() {}

  /**
   * A class that failed to load because the sandbox refused what its loading did is reported as
   * that violation; a failing static initialiser as such; anything else as a class that cannot be
   * loaded.
   */
  public static BaseMessage diagnoseClassLoadingException(
      Throwable exception, List<String> violations) {
    if (!violations.isEmpty()) {
      return new SandboxingPolicyViolationMessage(violations.get(violations.size() - 1));
    }
    if (exception instanceof ExceptionInInitializerError) {
      return diagnoseExceptionInInitializerError((ExceptionInInitializerError) exception);
    }
    return new ClassLoadingMessage(null, exception);
  }

  public static BaseMessage diagnoseExceptionInInitializerError(
      ExceptionInInitializerError error) {
    return new StaticInitializerMessage(
        null, error.getCause() != null ? error.getCause() : error);
  }
}
