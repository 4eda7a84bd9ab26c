package com.zalviren.cover.exception;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.message.BaseMessage;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * {@link BaseException} is the generic {@link java.lang.RuntimeException} superclass for custom
 * exceptions. The system message of the exception is kept in a separate {@link BaseMessage}
 * instance, whose fallback message becomes the exception message and whose runtime cause, if any,
 * becomes the exception cause.
 *
 * @see BaseMessage
 */
public class BaseException extends RuntimeException {
  protected final BaseMessage baseMessage;

  /**
   * Jackson can build the exception from a "baseMessage" JSON property through this constructor.
   * The message must not be null: it is dereferenced before assignment, so baseMessage is never
   * null once constructed.
   */
  public BaseException(@JsonProperty("baseMessage") BaseMessage baseMessage) {
    super(baseMessage.getFallbackMessage());
    if (baseMessage.getCause() != null) {
      // Throwable's own initCause is called here, bypassing the override's unwrapping;
      // BaseMessage.initCause has already unwrapped an InvocationTargetException. A cause can be
      // set only once, so a later initCause on such an exception throws IllegalStateException.
      super.initCause(baseMessage.getCause());
    }
    this.baseMessage = baseMessage;
  }

  /**
   * Returns whether the thrown message instance of the top {@link BaseException} is any of the
   * {@code messageClasses}.
   */
  @SafeVarargs
  public static boolean messageInstanceOf(
      Throwable throwable, Class<? extends BaseMessage>... messageClasses) {
    // Any other throwable, including null, gives false. Only the top exception is checked, not its
    // causes.
    return (throwable instanceof BaseException)
        ? messageInstanceOf((BaseException) throwable, messageClasses)
        : false;
  }

  /**
   * Returns whether the {@link BaseMessage} instance of {@code baseException} is any of {@code
   * messageClasses}
   */
  @SafeVarargs
  public static boolean messageInstanceOf(
      BaseException baseException, Class<? extends BaseMessage>... messageClasses) {
    // An empty list of classes gives false. Subclasses of a listed class also match, since
    // isInstance is used.
    return Arrays.stream(messageClasses)
        .anyMatch(messageClass -> messageClass.isInstance(baseException.getBaseMessage()));
  }

  /**
   * Copy of the Throwable API that ignores a null cause and unwraps an {@link
   * InvocationTargetException} to its own cause.
   */
  @Override
  public Throwable initCause(@Nullable Throwable cause) {
    // A null cause returns early and leaves the cause unset, so a real cause can still be attached
    // later.
    if (cause == null) {
      return this;
    }
    // Only one level is unwrapped.
    if (cause instanceof InvocationTargetException) {
      cause = cause.getCause();
    }
    super.initCause(cause);
    return this;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    String s = getClass().getSimpleName();
    sb.append(s + ": " + getMessage());
    if (getCause() != null) {
      sb.append("\n");
      StringWriter sw = new StringWriter();
      // Appends the cause's full stack trace, including its own causes. The exception's own trace
      // is not included.
      getCause().printStackTrace(new PrintWriter(sw));
      sb.append(sw);
    }
    return sb.toString();
  }

  /** Returns the message of the cause of this exception or null if there is none. */
  @Nullable
  public String getCauseMessage() {
    return (getCause() != null) ? getCause().getMessage() : null;
  }

  /**
   * Returns a list of causes of this exception where only user stack traces are included.
   *
   * @deprecated Use {@link BaseMessage#getCausesWithUserStacktraces} directly.
   */
  @Deprecated
  public List<Pair<String, StackTraceElement[]>> getCausesWithUserStacktraces() {
    return getBaseMessage().getCausesWithUserStacktraces();
  }

  /**
   * Creates a list of causes of this exception can be used for further situations like third-party
   * logging. Causes are represented as a single {@code Pair} of their {@link Class} + {@code
   * message} and a list of {@link StackTraceElement} where the stack trace has been filtered
   * through the {@code stacktraceFilter}.
   *
   * @param stacktraceFilter A function to filter the stack traces.
   * @return A list that contains the complete chain of serialised causes of the message followed
   *     by the runtime causes of this exception.
   * @deprecated Use {@link BaseMessage#getCausesWithUserStacktraces} directly.
   */
  @Deprecated
  private List<Pair<String, StackTraceElement[]>> filterCausesWithUserStacktraces(
      final UnaryOperator<StackTraceElement[]> stacktraceFilter) {
    final List<Pair<String, StackTraceElement[]>> causes = new ArrayList<>();
    SerializableException current =
        (baseMessage != null) ? baseMessage.getSerializableCause() : null;
    while (current != null) {
      causes.add(
          Pair.of(
              current.getCauseNameAndMessage(),
              stacktraceFilter.apply(current.getStackTrace())));
      current = (current.getCause() == current) ? null : current.getCause();
    }
    // Mix in the real causes as well:
    if (getCause() != null) {
      Throwable current2 = getCause();
      while (current2 != null) {
        causes.add(
            Pair.of(current2.toString(), stacktraceFilter.apply(current2.getStackTrace())));
        current2 = (current2.getCause() == current2) ? null : current2.getCause();
      }
    }
    return causes;
  }

  /**
   * Check if both exceptions have equal base messages or, when either message is missing, the same
   * class.
   *
   * @param other object to compare with
   * @return true if both base messages are present and equal (it calls {@link
   *     BaseMessage#equals(Object)}), or otherwise if the other object is of the same class
   */
  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    if (other instanceof BaseException) {
      BaseMessage thisBaseMessage = getBaseMessage();
      BaseMessage otherBaseMessage = ((BaseException) other).getBaseMessage();
      if (thisBaseMessage != null && otherBaseMessage != null) {
        // Equality is delegated to the messages, so exceptions of different subclasses with equal
        // messages compare equal.
        return thisBaseMessage.equals(otherBaseMessage);
      }
    }
    // Reached when other is not a BaseException or either message is null. Then only the runtime
    // classes are compared.
    return getClass().equals(other.getClass());
  }

  @Override
  public int hashCode() {
    BaseMessage thisBaseMessage = getBaseMessage();
    if (thisBaseMessage != null) {
      // Hashes by the message, matching equals when both messages are present.
      return thisBaseMessage.hashCode();
    } else {
      return Objects.hash(getClass().getSimpleName());
    }
  }

  public BaseMessage getBaseMessage() {
    return baseMessage;
  }
}
