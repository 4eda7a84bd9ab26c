package com.zalviren.cover.exception;

import com.zalviren.cover.message.BaseMessage;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import javax.annotation.Nullable;

/**
 * Converts a {@link BaseException} to its first cause throwable, unwrapping the exceptions after
 * being deserialised.
 */
public class BaseExceptionUnwrapper {

  /**
   * Converts a {@link BaseException} to its first cause {@link Throwable}, unwrapping the
   * exceptions after being serialised.
   */
  public static Throwable tryUnwrapBaseException(BaseException baseException) {
    // The order matters. The exception's runtime cause wins, then the message's runtime cause. A
    // throwable is rebuilt from the serialised chain only when neither exists, for example after
    // deserialisation.
    if (baseException.getCause() != null) {
      return baseException.getCause();
    }
    BaseMessage baseMessage = baseException.getBaseMessage();
    if (baseMessage.getCause() != null) {
      return baseMessage.getCause();
    }
    if (baseMessage.getSerializableCause() != null) {
      // If rebuilding fails, the exception itself is returned, so the result is never null.
      return Optional.ofNullable(
              tryReconstructSerializableException(baseMessage.getSerializableCause()))
          .orElse(baseException);
    }
    // If the BaseException has no causes, return itself.
    return baseException;
  }

  @Nullable
  private static Throwable tryReconstructSerializableException(SerializableException serialised) {
    try {
      Throwable throwable =
          reconstructExceptionClass(
              serialised.getOriginalClassName(),
              serialised.getMessage(),
              serialised.getStackTrace());
      // Recursively add all causes preserving the original causes.
      if (serialised.getCause() != null) {
        Throwable cause = tryReconstructSerializableException(serialised.getCause());
        if (cause != null) {
          throwable.initCause(cause);
        }
      }
      return throwable;
    } catch (Throwable ignored) {
      return null;
    }
  }

  private static Throwable reconstructExceptionClass(
      String adapterType, @Nullable String errorMessage, StackTraceElement[] stackTrace)
      throws ClassNotFoundException,
          IllegalAccessException,
          InstantiationException,
          NoSuchMethodException,
          InvocationTargetException {
    Class<?> clazz = Class.forName(adapterType);
    /*
     * Prefer a constructor taking a String message, but fall back on a constructor taking an
     * Object when no usable String constructor exists.
     */
    Throwable reconstructedException;
    try {
      reconstructedException =
          (Throwable) clazz.getDeclaredConstructor(String.class).newInstance(errorMessage);
    } catch (NoSuchMethodException | IllegalAccessException ignored) {
      reconstructedException =
          (Throwable) clazz.getDeclaredConstructor(Object.class).newInstance(errorMessage);
    }
    // Replaces the trace filled in here at construction with the serialised one.
    reconstructedException.setStackTrace(stackTrace);
    return reconstructedException;
  }
}
