/*
 * Base for messages that travel as JSON through one shared ObjectMapper. A cause is held twice:
 * the raw Throwable, which the @JsonIgnore getter keeps out of JSON, and a SerializableException
 * exposed through getSerializableCause. initCause fills both, and the cause queries read only the
 * serializable form, so they still answer after ofJson rebuilds a message. Equality and hash
 * depend only on the runtime class.
 */
package com.zalviren.cover.message;

import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.json.JsonMapperFactory;
import com.zalviren.cover.commons.reflect.ClassName;
import com.zalviren.cover.exception.SerializableException;
import com.zalviren.cover.logging.LoggerFactory;
import com.zalviren.cover.logging.StackTraces;
import com.zalviren.cover.message.refactoring.RefactorableBase;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import org.slf4j.Logger;

public abstract class BaseMessage implements RefactorableBase {

  private static final Logger logger = LoggerFactory.getLogger(BaseMessage.class);
  private static final ObjectMapper mapper = JsonMapperFactory.createObjectMapper();

  @Nullable private SerializableException serializableCause;
  @Nullable private Throwable cause;

  public static BaseMessage ofJson(String json) throws IOException {
    return mapper.readValue(json, BaseMessage.class);
  }

  @Override
  public final String toString() {
    try {
      return toJson();
    } catch (IOException e) {
      logger.trace("Failed to turn {} into JSON", super.toString(), e);
      return super.toString();
    }
  }

  public final String toJson() throws IOException {
    return mapper.writeValueAsString(this);
  }

  @Override
  public boolean equals(Object obj) {
    // Fields are ignored: any two instances of the same concrete class are equal, and a subclass
    // never equals its parent class.
    if (obj == null) {
      return false;
    }
    return getClass().equals(obj.getClass());
  }

  @Override
  public int hashCode() {
    // Hashing the simple name stays consistent with equals, since equal objects share a class and
    // therefore a simple name.
    return Objects.hash(getClass().getSimpleName());
  }

  public void initCause(@Nullable Throwable throwable) {
    if (throwable == null) {
      serializableCause = null;
      return;
    }
    // Reflective calls wrap the real exception, so one level of InvocationTargetException is
    // unwrapped before storing.
    if (throwable instanceof InvocationTargetException) {
      throwable = throwable.getCause();
    }
    cause = throwable;
    serializableCause = SerializableException.from(throwable);
  }

  @Nullable
  public SerializableException getSerializableCause() {
    return serializableCause;
  }

  @JsonIgnore
  @Nullable
  public final Throwable getCause() {
    return cause;
  }

  @JsonIgnore
  public boolean hasCause(Class<? extends Throwable> exceptionOfInterest) {
    return hasCause(ClassName.of(exceptionOfInterest));
  }

  @JsonIgnore
  public boolean hasCause(ClassName exceptionOfInterest) {
    // Answers from the serialized cause, so it works on deserialized messages; with no cause the
    // result is false.
    if (serializableCause != null && serializableCause.hasCause(exceptionOfInterest)) {
      return true;
    }
    return false;
  }

  @Nullable
  @JsonIgnore
  public final ClassName getCauseClassName() {
    if (serializableCause != null) {
      return ClassName.of(serializableCause.getOriginalClassName());
    }
    return null;
  }

  @Nullable
  @JsonIgnore
  public final String getCauseMessage() {
    if (serializableCause != null) {
      return serializableCause.getMessageForUser();
    }
    return null;
  }

  @Nullable
  @JsonIgnore
  public final String getCauseNameAndMessage() {
    if (serializableCause != null) {
      return serializableCause.getCauseNameAndMessage();
    }
    return null;
  }

  @Nullable
  @JsonIgnore
  public final StackTraceElement[] getCauseStackTrace() {
    if (serializableCause != null) {
      return serializableCause.getStackTrace();
    }
    return null;
  }

  @Nullable
  @JsonIgnore
  public final StackTraceElement[] getCauseUserStackTrace() {
    StackTraceElement[] stacktrace = getCauseStackTrace();
    if (stacktrace != null) {
      return StackTraces.userStackTrace(stacktrace);
    }
    return null;
  }

  @JsonIgnore
  public final List<Pair<String, StackTraceElement[]>> getCausesWithUserStacktraces() {
    // The user and non-Spring views differ only in the stack-trace operator passed to the shared
    // walk.
    return filterCausesWithUserStacktraces(StackTraces::userStackTrace);
  }

  @JsonIgnore
  public final List<Pair<String, StackTraceElement[]>> getCausesWithNonSpringStacktraces() {
    return filterCausesWithUserStacktraces(StackTraces::nonSpringStackTrace);
  }

  private List<Pair<String, StackTraceElement[]>> filterCausesWithUserStacktraces(
      UnaryOperator<StackTraceElement[]> stackTraceOperator) {
    List<Pair<String, StackTraceElement[]>> stacktraces = new ArrayList<>();
    // Walks the serialized cause chain and stops when getCause returns null or the exception
    // itself. Example: A caused by B, with no further cause, yields two pairs, A then B, each with
    // its filtered stack trace.
    for (SerializableException it = this.serializableCause;
        it != null;
        it = it.getCause() == it ? null : it.getCause()) {
      stacktraces.add(
          Pair.of(
              it.getCauseNameAndMessage(),
              stackTraceOperator.apply(it.getStackTrace())));
    }
    return stacktraces;
  }

  /** Whether the cause's stack trace is shown in the trace log. */
  public boolean showTraceLogStackTrace() {
    return true;
  }
}
