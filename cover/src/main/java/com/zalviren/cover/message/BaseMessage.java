package com.zalviren.cover.message;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.SerializableException;
import com.zalviren.cover.logging.StackTraceUtils;
import com.zalviren.cover.message.internal.MessageSerializer;
import com.zalviren.cover.message.refactoring.RefactorableBase;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * This abstract class is the superclass for every message. A message provides a {@link
 * BaseMessage#getFallbackMessage()}, can be serialised to and from JSON and may carry a cause,
 * which is kept both at runtime and in a serialisable form.
 */
public abstract class BaseMessage implements RefactorableBase {
  /**
   * The JSON-friendly copy of the cause chain; this is what survives serialisation.
   */
  @Nullable private SerializableException serializableCause;

  /**
   * Runtime cause only. getCause is excluded from JSON, so after fromJson this is normally null.
   */
  @Nullable private Throwable cause;

  public static String toJson(BaseMessage baseMessage) throws IOException {
    return MessageSerializer.serialize(baseMessage);
  }

  public static BaseMessage fromJson(String baseMessageJson) throws IOException {
    return MessageSerializer.deserialize(baseMessageJson);
  }

  public String jsonOf() throws IOException {
    return toJson(this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append(getClass().getSimpleName()).append(": ").append(getFallbackMessage());
    // append stack trace
    if (getCauseStackTrace() != null) {
      sb.append("\n");
      for (StackTraceElement stackTraceElement : getCauseStackTrace()) {
        sb.append("\n\tat ").append(stackTraceElement);
      }
    }
    return sb.toString();
  }

  /**
   * @return the fallback format of this message instance.
   */
  @JsonIgnore
  @Deprecated
  public abstract String getFallbackMessage();

  /** Two messages are equal when they are of the same class. */
  @Override
  public boolean equals(Object other) {
    if (other == null) {
      return false;
    }
    // Same class means equal, whatever the fields hold, unless a subclass overrides this.
    return getClass().equals(other.getClass());
  }

  @Override
  public int hashCode() {
    // Equal classes share a simple name, so equal messages hash alike.
    return Objects.hash(getClass().getSimpleName());
  }

  /**
   * {@link BaseMessage} equivalent of {@link Throwable#initCause}. The runtime {@link #cause} is
   * kept, and a POJO is created from it to allow for retrieving the chained causes after
   * serialisation. An {@link InvocationTargetException} is unwrapped to its own cause.
   *
   * @see #getSerializableCause()
   */
  public void initCause(@Nullable Throwable cause) {
    if (cause == null) {
      this.cause = null;
      serializableCause = null;
      return;
    }
    // Only one level is unwrapped. A wrapper with no target leaves both fields null after the
    // assignments below.
    if (cause instanceof InvocationTargetException) {
      cause = cause.getCause();
    }
    this.cause = cause;
    // Built eagerly, so the serialised chain reflects the throwable as it is at this call.
    this.serializableCause = SerializableException.from(cause);
  }

  /**
   * A POJO representing the {@link Throwable} passed via {@link #initCause(Throwable)}. It holds
   * the recursive {@link #serializableCause}s to allow for capturing all {@link #cause}s and still
   * give a chance for any listeners to further inspect exceptions if necessary.
   *
   * <p>When {@link #initCause(Throwable)} is not called, this will return null.
   */
  @Nullable
  public SerializableException getSerializableCause() {
    return serializableCause;
  }

  /**
   * Runtime {@link #cause} of this {@link BaseMessage}.
   *
   * <p>This will normally be null if the {@link BaseMessage} was deserialised. To check the
   * serialised causes, call {@link #hasCause(Class)}.
   */
  @JsonIgnore
  @Nullable
  public final Throwable getCause() {
    return cause;
  }

  /** Checks recursively whether this {@link BaseMessage} has been caused by a certain {@code type}. */
  @JsonIgnore
  public boolean hasCause(Class<? extends Throwable> type) {
    return hasCause(ClassName.ofClass(type));
  }

  /** Checks recursively whether this {@link BaseMessage} has been caused by a certain {@code type}. */
  @JsonIgnore
  public boolean hasCause(ClassName type) {
    // Searches only the serialised chain, so it also works on deserialised messages. The runtime
    // cause is not consulted.
    if (serializableCause != null && serializableCause.hasCause(type)) {
      return true;
    }
    return false;
  }

  /**
   * {@link BaseMessage#getSerializableCause()} getter method utility allowing to just get the {@link
   * ClassName} of causes.
   *
   * @see SerializableException#getOriginalClassName()
   */
  @JsonIgnore
  @Nullable
  public final ClassName getCauseClassName() {
    if (serializableCause != null) {
      return ClassName.ofString(serializableCause.getOriginalClassName());
    }
    return null;
  }

  /** {@link BaseMessage#getSerializableCause()} getter method utility allowing to just get the message. */
  @JsonIgnore
  @Nullable
  public final String getCauseMessage() {
    if (serializableCause != null) {
      return serializableCause.getMessage();
    }
    return null;
  }

  /**
   * Singular version of {@link #getCausesWithUserStacktraces()} which returns the name and message
   * of the first serialised cause.
   */
  @Nullable
  @JsonIgnore
  public final String getCauseNameAndMessage() {
    if (serializableCause != null) {
      return serializableCause.getCauseNameAndMessage();
    }
    return null;
  }

  /** {@link BaseMessage#getSerializableCause()} getter method utility. */
  @JsonIgnore
  @Nullable
  public final StackTraceElement[] getCauseStackTrace() {
    if (serializableCause != null) {
      return serializableCause.getStackTrace();
    }
    return null;
  }

  /**
   * Singular version of {@link #getCausesWithUserStacktraces()} which returns the user stacktrace
   * of the first serialised cause.
   */
  @Nullable
  @JsonIgnore
  public final StackTraceElement[] getCauseUserStackTrace() {
    StackTraceElement[] causeStackTrace = getCauseStackTrace();
    if (causeStackTrace != null) {
      // Null when there is no serialised cause.
      return StackTraceUtils.getUserStackTrace(causeStackTrace);
    }
    return null;
  }

  /**
   * Creates a list of causes of this exception can be used for further situations like third-party
   * logging. Causes are represented as a single {@code Pair} of their {@link Class} + {@code
   * message} and a list of {@link StackTraceElement} where only stack traces that belongs to user
   * classes are filtered
   *
   * @return A list of strings that contains the complete chain from this exception and down,
   *     containing their causes
   */
  @JsonIgnore
  public final List<Pair<String, StackTraceElement[]>> getCausesWithUserStacktraces() {
    // Same cause list as getCausesWithNonSpringStacktraces, differing only in the frame filter.
    return filterCausesWithUserStacktraces(StackTraceUtils::getUserStackTrace);
  }

  /**
   * Creates a list of causes of this exception can be used for further situations like third-party
   * logging. Causes are represented as a single {@code Pair} of their {@link Class} + {@code
   * message} and a list of {@link StackTraceElement} where only stack traces that don't belongs to
   * spring are filtered.
   *
   * @return A list of strings that contains the complete chain from this exception and down,
   *     containing their causes
   */
  @JsonIgnore
  public final List<Pair<String, StackTraceElement[]>> getCausesWithNonSpringStacktraces() {
    return filterCausesWithUserStacktraces(StackTraceUtils::getUserStackTraceWithoutSpring);
  }

  /**
   * Creates a list of causes of this exception can be used for further situations like third-party
   * logging. Causes are represented as a single {@code Pair} of their {@link Class} + {@code
   * message} and a list of {@link StackTraceElement} where the stack trace has been filtered
   * through the {@code stacktraceFilter}
   *
   * @param stacktraceFilter A function to filter the stack traces
   * @return A list of strings that contains the complete chain from this exception and down,
   *     containing their causes
   */
  private List<Pair<String, StackTraceElement[]>> filterCausesWithUserStacktraces(
      final UnaryOperator<StackTraceElement[]> stacktraceFilter) {
    // The first entry is the direct cause, followed by its causes in turn. The list is empty when
    // there is no cause.
    final List<Pair<String, StackTraceElement[]>> seenCauses = new ArrayList<>();
    SerializableException current = serializableCause;
    while (current != null) {
      seenCauses.add(
          Pair.of(
              current.getCauseNameAndMessage(),
              stacktraceFilter.apply(current.getStackTrace())));
      // Stops when a cause refers to itself, guarding against a direct self loop.
      current = current.getCause() == current ? null : current.getCause();
    }
    return seenCauses;
  }

  /** True if the stack trace of this message should be shown in trace logs, false otherwise. */
  public boolean showTraceLogStackTrace() {
    // Defaults to true; subclasses can override it to keep their stack traces out of trace logs.
    return true;
  }
}
