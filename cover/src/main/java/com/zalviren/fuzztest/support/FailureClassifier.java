package com.zalviren.fuzztest.support;

import com.zalviren.cover.commons.reflect.ThrowableUtils;

import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Determines the type of failures. The possible failures are either transient (masked) failure or a
 * permanent failure.
 */
public final class FailureClassifier {

  /**
   * Checks whether the cause chain contains a {@link LinkageError}.
   */
  public static boolean isLinkageError(@Nullable Throwable cause) {
    Optional<LinkageError> match = ThrowableUtils.findInCauses(cause, LinkageError.class);
    return match.isPresent();
  }

  /**
   * An AssertionError anywhere in the chain decides alone: it is transient only when its message
   * contains the CSRF token text. Otherwise a ClassCastException makes the failure permanent, and
   * every other failure counts as transient.
   */
  public static boolean isTransient(@Nullable Throwable cause) {
    Optional<AssertionError> assertionError = ThrowableUtils.findInCauses(cause, AssertionError.class);
    if (assertionError.isPresent()) {
      String message = assertionError.get().getMessage();
      return message != null && message.contains("CSRF Token has been associated to this client");
    }
    Optional<ClassCastException> exception = ThrowableUtils.findInCauses(cause, ClassCastException.class);
    if (exception.isPresent()) {
      return false;
    }
    return true;
  }
}
