/*
 * Stream-like contract in which count and collectList return Mono results, toIterable takes an int
 * argument, and handle builds a new Flux from a BiConsumer that receives each element with a
 * SynchronousSink.
 */
package com.zalviren.fuzztest.shared.proxy.reactor;

import java.util.List;
import java.util.function.BiConsumer;

public interface Flux<T> {
  Mono<Long> count();

  Iterable<T> toIterable(int limit);

  <R> Flux<R> handle(BiConsumer<? super T, SynchronousSink<R>> handler);

  Mono<List<T>> collectList();
}
