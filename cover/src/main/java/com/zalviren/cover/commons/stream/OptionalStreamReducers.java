/*
 * Reducer for Optional streams: keeps the left value when present, else the right, giving the
 * first present value.
 */
package com.zalviren.cover.commons.stream;

import java.util.Optional;
import java.util.function.BinaryOperator;

public class OptionalStreamReducers {
  private OptionalStreamReducers() {
    // prevent instantiation
  }

  public static <T> BinaryOperator<Optional<T>> keepFirstPresent() {
    return (left, right) -> {
      if (left.isPresent()) {
        return left;
      } else {
        return right;
      }
    };
  }
}
