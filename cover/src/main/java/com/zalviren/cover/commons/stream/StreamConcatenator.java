/*
 * Joins any number of streams in argument order by chaining Stream.concat; no arguments gives an
 * empty stream.
 */
package com.zalviren.cover.commons.stream;

import java.util.stream.Stream;

public class StreamConcatenator {
  private StreamConcatenator() {}

  public static <T> Stream<T> concat(Stream<T>... streams) {
    Stream<T> concatted = Stream.empty();
    for (Stream<T> stream : streams) {
      concatted = Stream.concat(concatted, stream);
    }
    return concatted;
  }
}
