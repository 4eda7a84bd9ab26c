package com.zalviren.cover.exception;

import com.zalviren.cover.commons.reflect.ClassName;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import javax.annotation.Nullable;

/**
 * Serializable representation of a {@link Throwable}.
 *
 * <p>Equals and hashCode have not been implemented as deserialised classes may not be of the same
 * type as serialised.
 */
public final class SerializableException {
  /**
   * The full class name of the serialised exception.
   *
   * @see Throwable#getClass()
   * @see Class#getName()
   */
  private final String originalClassName;
  /** The reconstructed message of the exception. */
  @Nullable private final String message;
  /** The reconstructed stack trace of the exception. */
  private final StackTraceElement[] stackTrace;
  /**
   * The serialised cause of the exception.
   *
   * @see Exception#getCause()
   */
  @Nullable private final SerializableException cause;

  /**
   * Jackson uses this constructor through the property names.
   */
  SerializableException(
      @JsonProperty("originalClassName") final String originalClassName,
      @JsonProperty("message") @Nullable final String message,
      @JsonProperty("stackTrace") final StackTraceElement[] stackTrace,
      @JsonProperty("cause") @Nullable final SerializableException cause) {
    this.originalClassName = originalClassName;
    this.message = message;
    this.stackTrace = stackTrace;
    this.cause = cause;
  }

  /**
   * Null in, null out, which ends the recursion at the bottom of the chain. Recursion depth equals
   * the length of the cause chain. Throwable.getCause reports a self-cause as null, so such a
   * throwable stops here.
   */
  public static SerializableException from(@Nullable final Throwable throwable) {
    if (throwable == null) {
      return null;
    }
    // getName gives the binary name, e.g. "a.B$C" for a nested class C, which Class.forName
    // accepts when rebuilding.
    return new SerializableException(
        throwable.getClass().getName(),
        throwable.getMessage(),
        throwable.getStackTrace(),
        from(throwable.getCause()));
  }

  /**
   * @see Throwable#getClass()
   * @see Class#getName()
   */
  public final String getOriginalClassName() {
    return originalClassName;
  }

  /**
   * Check if the original exception (or any of its causes) class name is the same as the argument.
   *
   * <p><i>Note:</i> this <b>does not</b> check the instanceof but rather if the exception class
   * names match, following all its causes via {@link #getCause()}.
   *
   * @param className the className parameter to query this exception against
   * @return True if the className is the same as the {@link SerializableException} just deserialised
   *     or its causes, otherwise false.
   */
  public final boolean hasCause(ClassName className) {
    SerializableException thrown = this;
    // An exact name comparison, so a subclass of the queried type does not match. The walk goes
    // from this exception down its causes and stops at the first match or at the end of the chain.
    boolean hasCause = className.getQualifiedClassName().equals(thrown.originalClassName);
    while (!hasCause) {
      if (thrown.cause != null) {
        thrown = thrown.cause;
        hasCause = className.getQualifiedClassName().equals(thrown.originalClassName);
      } else {
        break;
      }
    }
    return hasCause;
  }

  @Override
  public final String toString() {
    String s = "Wrapped " + originalClassName;
    if (message != null) {
      return s + ": " + message;
    }
    return s;
  }

  /**
   * @see Throwable#getStackTrace()
   */
  public final StackTraceElement[] getStackTrace() {
    return stackTrace;
  }

  /**
   * @see Throwable#getMessage()
   */
  public final String getMessage() {
    return message;
  }

  /** Returns {@link #getOriginalClassName()} suffixed with {@link #getMessage()} if not null. */
  @JsonIgnore
  public final String getCauseNameAndMessage() {
    // E.g. "java.io.IOException: disk full", or just the class name when the message is null.
    // @JsonIgnore keeps this derived value out of JSON.
    if (message != null) {
      return originalClassName + ": " + message;
    }
    return originalClassName;
  }

  /**
   * @see Throwable#getCause()
   */
  @Nullable
  public final SerializableException getCause() {
    return cause;
  }
}
