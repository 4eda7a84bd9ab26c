/*
 * Static helpers that turn a value into an Optional by a runtime type check, and an Optional into
 * a zero- or one-element stream. Both firstPresent and the type-check function build on these two
 * steps.
 */
package com.zalviren.cover.commons.adt;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Stream;

public final class Optionals {
  private Optionals() {}

  public static <S, T> Optional<T> ofType(S value, Class<T> targetType) {
    // isInstance is false for null, so a null value gives an empty Optional.
    return targetType.isInstance(value)
        ? Optional.of(targetType.cast(value))
        : Optional.empty();
  }

  public static <S, T> Function<S, Optional<T>> asTypeFunction(Class<T> type) {
    return value -> ofType(value, type);
  }

  public static <T> Stream<T> streamOf(Optional<T> optional) {
    return optional.map(Stream::of).orElseGet(Stream::empty);
  }

  @SafeVarargs
  public static <T> Optional<T> firstPresent(Optional<T>... optionals) {
    // Returns the value of the first non-empty Optional in argument order; the stream is lazy, so
    // Optionals after it are not unwrapped.
    return Arrays.stream(optionals).flatMap(Optionals::streamOf).findFirst();
  }

  private static Stream streamOfType(Class type, Object value) {
    return streamOf(ofType(value, type));
  }

  /** Same as {@link #streamOf(Optional)}. */
  public static <T> Stream<T> stream(Optional<T> optional) {
    return streamOf(optional);
  }
}
